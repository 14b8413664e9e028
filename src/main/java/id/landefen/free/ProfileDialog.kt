/*
 * Builds the profile and location-privacy dialogs out of row helpers that the settings screens
 * also use. Each dialog's views are created and added before it opens. A coroutine,
 * ProfileDialogLifecycle or bindLocationDialog, is then launched with those views and cancelled in
 * the dismiss listener. Edits go straight to authViewModel methods: text rows through promptText,
 * and the location through saveLocationPrivacy.
 */
package id.landefen.free

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** A row with a title and a subtitle; setActionSubtitle finds the subtitle by its tag. */
internal fun MainActivity.actionRow(title: String, onClick: () -> Unit) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    // Padding is in dp via dpToPx, so rows keep their size across screen densities.
    setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10))
    setBackgroundResource(R.drawable.action_list_row_dark_bg)
    addView(TextView(context).apply { text = title; setTextColor(Color.WHITE); textSize = 16f })
    // The subtitle starts empty until setActionSubtitle fills it.
    addView(TextView(context).apply { tag = "subtitle"; setTextColor(0xFFA9BDCF.toInt()); textSize = 13f })
    setOnClickListener { onClick() }
}

internal fun MainActivity.divider() = View(this).apply {
    setBackgroundColor(0xFF2A3344.toInt())
    // The line is one pixel high, not one dp, and as wide as the parent.
    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
}

/** A one-field dialog; "Simpan" hands on the trimmed text. */
private fun MainActivity.promptText(title: String, current: String, onSave: (String) -> Unit) {
    val input = EditText(this).apply { setText(current); setSingleLine(true) }
    AlertDialog.Builder(this).setTitle(title).setView(form(input))
        .setNegativeButton("Batal", null)
        .setPositiveButton("Simpan") { _, _ -> onSave(input.text.toString().trim()) }
        .show()
}

/**
 * Every row is laid out at once; the values, the photo and the visibility of some rows come from
 * the job launched at the end.
 */
fun MainActivity.showProfileDialog() {
    val label = { size: Float -> TextView(this).apply { textSize = size; setTextColor(Color.WHITE); gravity = Gravity.CENTER } }
    val avatar = ImageView(this).apply { layoutParams = LinearLayout.LayoutParams(dpToPx(72), dpToPx(72)) }
    val initials = label(28f)
    val deletePhoto = TextView(this).apply { text = "Hapus foto"; setTextColor(0xFFFF5252.toInt()); gravity = Gravity.CENTER }
    val displayName = label(20f)
    val displayEmail = label(14f)
    val busy = label(13f).apply { text = "Memproses…"; visibility = View.GONE }
    val status = label(13f).apply { visibility = View.GONE }
    val customIdExpiry = label(13f).apply { visibility = View.GONE }
    val body = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setBackgroundColor(0xFF0F1117.toInt())
        setPadding(0, dpToPx(12), 0, dpToPx(12))
    }
    // The dialog has no title or buttons; it closes by back or an outside touch, or through the
    // logout row.
    val dialog = AlertDialog.Builder(this).setView(ScrollView(this).apply { addView(body) }).create()
    // Deletes at once, without asking for confirmation.
    deletePhoto.setOnClickListener { authViewModel.deleteProfilePhoto() }
    // Each prompt is prefilled with the current value, or left empty when the profile is not
    // loaded yet.
    val rowName = actionRow("Nama") { promptText("Nama", authViewModel.userProfile.value?.name.orEmpty(), authViewModel::updateName) }
    val rowBio = actionRow("Bio") { promptText("Bio", authViewModel.userProfile.value?.bio.orEmpty(), authViewModel::updateBio) }
    // The email row has no click action.
    val rowEmail = actionRow("Email") {}
    // Kept by name, unlike the other dividers, because the lifecycle job receives it.
    val dividerBeforeCustomId = divider()
    val rowCustomId = actionRow("ID khusus") { promptText("ID khusus", authViewModel.customIdStatus.value.code, authViewModel::setCustomId) }
    // The list order is the order on screen.
    listOf(
        avatar, initials, deletePhoto, displayName, displayEmail, customIdExpiry, busy, status,
        rowName, divider(), rowBio, divider(), rowEmail, dividerBeforeCustomId, rowCustomId, divider(),
        actionRow("Hubungkan perangkat") { DeviceCodeDialogs.showApprove(this, authViewModel, lifecycleScope) },
        divider(),
        actionRow("Perangkat POC tertaut") { DeviceCodeDialogs.showLinkedPocDevices(this, authViewModel, lifecycleScope) },
        divider(),
        actionRow("Lokasi") { showLocationPrivacyDialog() },
        divider(),
        actionRow("Keluar") {
            // Dismissing first cancels the profile job; the radio is then powered off and the user
            // logged out, and the login dialog opens last.
            dialog.dismiss()
            powerOff()
            authViewModel.logout()
            showLoginDialog()
        },
    ).forEach { body.addView(it) }
    val job = lifecycleScope.launch {
        // The object is invoked with the coroutine scope as its argument.
        ProfileDialogLifecycle(
            this@showProfileDialog, avatar, initials, deletePhoto, displayName, displayEmail,
            rowName, rowBio, rowEmail, rowCustomId, dividerBeforeCustomId, customIdExpiry, busy, status,
        )(this)
    }
    dialog.setOnDismissListener { job.cancel() }
    dialog.show()
}

/** Real mode shows the detected location to others; manual mode shows the picked province and city instead. */
fun MainActivity.showLocationPrivacyDialog() {
    val rbReal = RadioButton(this).apply { text = "Lokasi asli" }
    val rbManual = RadioButton(this).apply { text = "Pilih manual" }
    val detected = note()
    val spProvince = Spinner(this)
    val spCity = Spinner(this)
    val manualPanel = form(note("Provinsi"), spProvince, note("Kota"), spCity)
    val error = note(color = Color.parseColor("#D32F2F")).apply { visibility = View.GONE }
    val save = action("Simpan")
    // Putting both buttons in one RadioGroup makes them mutually exclusive.
    val modes = RadioGroup(this).apply { addView(rbReal); addView(rbManual) }
    modes.setOnCheckedChangeListener { _, _ -> manualPanel.visibility = if (rbManual.isChecked) View.VISIBLE else View.GONE }
    val dialog = AlertDialog.Builder(this).setTitle("Lokasi").setView(form(modes, detected, manualPanel, error, save)).create()
    save.setOnClickListener {
        if (rbManual.isChecked) {
            // selectedItem is null when a spinner has no items, and null is then saved for that
            // field.
            authViewModel.saveLocationPrivacy("manual", spProvince.selectedItem?.toString(), spCity.selectedItem?.toString())
        } else {
            authViewModel.saveLocationPrivacy("real", null, null)
        }
    }
    // Loading is requested before the binding job is launched.
    authViewModel.loadLocationPrivacy()
    val job = lifecycleScope.launch {
        // Each Ref is new for this dialog, so state kept in them does not carry over between
        // openings.
        bindLocationDialog(
            this@showLocationPrivacyDialog, Ref.ObjectRef(), spProvince, spCity, save, Ref.BooleanRef(), dialog, error,
            detected, Ref.BooleanRef(), rbManual, rbReal, manualPanel,
        )
    }
    dialog.setOnDismissListener { job.cancel() }
    dialog.show()
}
