/*
 * Builds the app's custom dialogs from inflated layouts: a bottom action sheet with one row per
 * Action, and a centred confirm dialog. Each method fills the views, wires the click listeners so
 * they dismiss the dialog before running the caller's callback, clears the window backgrounds,
 * shows the dialog, and returns it so the caller can dismiss it later.
 */
package id.landefen.free

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog

object DmDialogUi {

    /**
     * Disabled actions are drawn at reduced opacity and ignore taps. Destructive actions switch
     * both the title and the icon tint to the danger colour.
     */
    data class Action(
        val title: String,
        val subtitle: String = "",
        val iconRes: Int,
        val destructive: Boolean = false,
        val enabled: Boolean = true,
        val onClick: () -> Unit
    )

    /**
     * Rows are added in list order; an empty list leaves only the title and the cancel button.
     */
    fun showActionSheet(
        activity: Activity,
        title: String,
        subtitle: String = "",
        actions: List<Action>
    ): BottomSheetDialog {
        val dialog = BottomSheetDialog(
            activity,
            com.google.android.material.R.style.Theme_Design_BottomSheetDialog
        )
        /**
         * Inflated without a parent because setContentView supplies one later.
         */
        val view = activity.layoutInflater.inflate(R.layout.dialog_dm_action_sheet, null)
        view.findViewById<TextView>(R.id.dmActionTitle).text = title
        view.findViewById<TextView>(R.id.dmActionSubtitle).apply {
            text = subtitle
            visibility = if (subtitle.isBlank()) View.GONE else View.VISIBLE
        }
        val container = view.findViewById<LinearLayout>(R.id.dmActionContainer)
        /**
         * Passing container with attach=false gives the row correct layout params; it is attached
         * explicitly by addView below.
         */
        actions.forEach { action ->
            val item = activity.layoutInflater.inflate(
                R.layout.item_dm_dialog_action,
                container,
                false
            )
            item.findViewById<TextView>(R.id.dmActionItemTitle).apply {
                text = action.title
                setTextColor(
                    ContextCompat.getColor(
                        activity,
                        if (action.destructive)
                            R.color.dm_dialog_danger
                        else
                            R.color.text_primary
                    )
                )
            }
            item.findViewById<TextView>(R.id.dmActionItemSubtitle).apply {
                text = action.subtitle
                visibility = if (action.subtitle.isBlank()) View.GONE else View.VISIBLE
            }
            item.findViewById<ImageView>(R.id.dmActionItemIcon).apply {
                setImageResource(action.iconRes)
                setColorFilter(
                    ContextCompat.getColor(
                        activity,
                        if (action.destructive)
                            R.color.dm_dialog_danger
                        else
                            R.color.dm_dialog_accent
                    )
                )
            }
            item.isEnabled = action.enabled
            item.alpha = if (action.enabled) 1f else 0.45f
            item.setOnClickListener {
                // Guards the tap as well as setting isEnabled, so a disabled row never runs its
                // callback.
                if (!action.enabled) return@setOnClickListener
                // Dismissing first lets onClick safely open another dialog.
                dialog.dismiss()
                action.onClick()
            }
            container.addView(item)
        }
        view.findViewById<View>(R.id.dmActionCancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.setContentView(view)
        /**
         * Both the window and the sheet container are made transparent, so only the inflated
         * layout's own drawing is visible.
         */
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        /**
         * The sheet container view is looked up in the show listener, after the dialog has been
         * shown.
         */
        dialog.setOnShowListener {
            dialog.findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet
            )?.setBackgroundColor(Color.TRANSPARENT)
        }
        dialog.show()
        return dialog
    }

    /**
     * With showCancel false the dialog becomes modal: the cancel button and its spacer are hidden,
     * and back-press and outside-touch cancelling are turned off.
     */
    fun showConfirm(
        activity: Activity,
        iconRes: Int,
        title: String,
        message: String,
        confirmText: String,
        destructive: Boolean = false,
        cancelText: String = "Batal",
        showCancel: Boolean = true,
        onConfirm: () -> Unit
    ): AlertDialog {
        val view = activity.layoutInflater.inflate(R.layout.dialog_dm_confirm, null)
        view.findViewById<ImageView>(R.id.dmConfirmIcon).apply {
            setImageResource(iconRes)
            setColorFilter(
                ContextCompat.getColor(
                    activity,
                    if (destructive)
                        R.color.dm_dialog_danger
                    else
                        R.color.dm_dialog_accent
                )
            )
        }
        view.findViewById<TextView>(R.id.dmConfirmTitle).text = title
        view.findViewById<TextView>(R.id.dmConfirmMessage).text = message
        view.findViewById<TextView>(R.id.dmConfirmCancel).apply {
            text = cancelText
            visibility = if (showCancel) View.VISIBLE else View.GONE
        }
        view.findViewById<View>(R.id.dmConfirmButtonSpacer).visibility =
            if (showCancel) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.dmConfirmOk).apply {
            text = confirmText
            if (destructive) {
                setBackgroundResource(R.drawable.btn_dialog_red)
            }
        }

        // Listeners are attached after create() because they need the dialog instance in order to
        // dismiss it.
        val dialog = AlertDialog.Builder(activity)
            .setView(view)
            .setCancelable(showCancel)
            .create()
        dialog.setCanceledOnTouchOutside(showCancel)
        view.findViewById<TextView>(R.id.dmConfirmCancel).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<TextView>(R.id.dmConfirmOk).setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }
        // The window is sized when the dialog shows, at 86% of screen width; for example, 1080 px
        // gives 928 px after truncation.
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window?.setLayout(
                (activity.resources.displayMetrics.widthPixels * 0.86f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        dialog.show()
        return dialog
    }
}
