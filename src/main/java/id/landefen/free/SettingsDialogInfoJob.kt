/*
 * Fetches the app menu configuration and adds one clickable row to the info section for each extra
 * menu item. A row is a bold white label followed by a faded chevron, and tapping it opens an
 * in-app page or an external URL. When the configuration has no extras, the info header and the
 * section are hidden.
 */
package id.landefen.free

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import id.landefen.free.net.ExtraMenuItem
import id.landefen.free.net.RakomApi

/**
 * Views are changed after the suspending fetch, so callers must resume this on the Android main
 * thread.
 */
internal suspend fun settingsDialogInfoJob(root: View, activity: MainActivity) {
    val cfg = RakomApi.fetchAppMenuConfig()
    val infoSection = root.findViewById<LinearLayout>(R.id.infoSection)

    fun onExtraMenuClicked(extra: ExtraMenuItem, clickedView: View) {
        // internal -> in-app menu page (by id); anything else -> external url
        if (extra.type == "internal") activity.showInternalMenuPage(extra.id, extra.label)
        else activity.openExternalUrl(extra.url)
    }

    // --- Dynamic extras: generated in code, appended to infoSection ---
    infoSection?.let { parent ->
        cfg.extraMenus.forEach { extra ->
            val row = LinearLayout(parent.context).apply {
                // Every row is full width and a fixed 57 dp tall.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    activity.dpToPx(57)
                )
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
                setBackgroundResource(R.drawable.action_list_row_dark_bg)
                // Padding is density times dp, truncated to whole pixels: at density 2.75 the
                // start is 55 px and the end is 44 px. Relative padding swaps the sides in
                // right-to-left layouts.
                setPaddingRelative(
                    (20 * activity.resources.displayMetrics.density).toInt(),
                    0,
                    (16 * activity.resources.displayMetrics.density).toInt(),
                    0
                )
            }

            val labelTv = TextView(parent.context).apply {
                // Zero width with weight 1 lets the label fill the space the chevron leaves, which
                // pushes the chevron to the end.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
                text = extra.label
                setTextColor(Color.WHITE)
                textSize = 15f
                setTypeface(null, Typeface.BOLD)
            }

            val chevron = ImageView(parent.context).apply {
                // A 15 dp square icon, so 45 px at density 3.
                layoutParams = LinearLayout.LayoutParams(
                    (15 * activity.resources.displayMetrics.density).toInt(),
                    (15 * activity.resources.displayMetrics.density).toInt()
                )
                setImageResource(R.drawable.ic_chevron_right)
                alpha = 0.4f
            }

            row.addView(labelTv)
            row.addView(chevron)

            // Each listener captures its own extra, so a tap acts on that row's item.
            row.setOnClickListener { onExtraMenuClicked(extra, row) }

            // Rows go after the section's existing children, and each call adds a new set.
            parent.addView(row)
        }
    }

    // Hide the info header and section when there are no extras.
    val hasExtras = cfg.extraMenus.isNotEmpty()
    // Visibility depends only on the configuration, so it is set even when infoSection is not
    // found and no rows were added.
    val headerInfo = root.findViewById<View>(R.id.infoHeader)
    headerInfo?.visibility = if (hasExtras) View.VISIBLE else View.GONE
    infoSection?.visibility = if (hasExtras) View.VISIBLE else View.GONE
}
