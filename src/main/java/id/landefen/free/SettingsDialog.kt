/*
 * Builds the settings dialog by adding titled sections into the inflated layout's body and wiring
 * each control to write its setting through authViewModel.setSetting on click. The section
 * builders give back coroutine jobs, and the Umum job passes its views to collectSettingsUmum to
 * be kept in step with the stored settings. showSettingsDialog collects these jobs and cancels
 * them all when the dialog is dismissed. While the dialog is open, hardware key events are routed
 * to PttHardwareBridge.
 */
package id.landefen.free

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import id.landefen.free.data.PttHardwareBridge
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The call order sets the section order. settingsSection inserts each new section just before the
 * Info header, which then moves down, so Umum comes first and the PTT section follows.
 */
fun MainActivity.showSettingsDialog() {
    val root = layoutInflater.inflate(R.layout.dialog_settings, null)
    val dialog = AlertDialog.Builder(this).setView(root).create()
    val umum = settingsUmum(root)
    val audio = settingsAudio(root)
    // ptt is a single section shared by the VOX builder and the hardware-key builder, so both add
    // their controls to the same PTT body.
    val ptt = settingsSection(root, "PTT")
    val jobs = listOf(
        umum,
        audio,
        settingsPttVox(ptt),
        settingsPttHw(ptt),
        lifecycleScope.launch { settingsDialogInfoJob(root, this@showSettingsDialog) },
    )
    // Each job is launched in the activity's lifecycleScope and would otherwise keep running after
    // the dialog closes. Cancelling them all on dismiss stops updates to the closed dialog's
    // views.
    dialog.setOnDismissListener { jobs.forEach { it.cancel() } }
    // Key events go to the open dialog, not the activity; binding a hardware key needs them.
    dialog.setOnKeyListener { _, _, event -> PttHardwareBridge.handlePhysicalKey(event) }
    dialog.show()
}

/** A titled section placed above Info; the sections are added in the order they are built. */
internal fun MainActivity.settingsSection(root: View, title: String): LinearLayout {
    // Info's index is read again on every call. The title goes at that index and the body right
    // after it. For example, with Info at 3, the title lands at 3, the body at 4, and Info moves
    // to 5, ready for the next section.
    val body = root.findViewById<LinearLayout>(R.id.settingsBody)
    val at = body.indexOfChild(root.findViewById(R.id.infoHeader))
    body.addView(TextView(this).apply {
        text = title
        setTextColor(0xFFA9BDCF.toInt())
        setTypeface(null, Typeface.BOLD)
        setPadding(0, dpToPx(12), 0, 0)
    }, at)
    // The body is returned empty for the caller to fill, and its place is already fixed under the
    // title.
    return LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { body.addView(it, at + 1) }
}

/**
 * Adds the Umum switches and two single-choice lists. It returns the job that shows the stored
 * values on them.
 */
private fun MainActivity.settingsUmum(root: View): Job {
    val section = settingsSection(root, "Umum")
    // Each click stores the switch's new isChecked under key. The switch is returned so the caller
    // can read it or replace this listener.
    fun switch(title: String, key: String) = SwitchCompat(this).apply {
        text = title
        setTextColor(Color.WHITE)
        minHeight = dpToPx(48)
        setOnClickListener { authViewModel.setSetting(key, isChecked) }
        section.addView(this)
    }
    /** One row per option; the returned checks are in the options' order. */
    fun choices(title: String, key: String, options: List<Pair<String, String>>): List<View> {
        section.addView(TextView(this).apply { text = title; setTextColor(0xFFA9BDCF.toInt()); setPadding(0, dpToPx(8), 0, 0) })
        // Each row stores its option's value when clicked. The check mark starts INVISIBLE, so it
        // keeps its space and all labels end at the same place, and it is returned for the
        // collector to show.
        return options.map { (value, label) ->
            val check = TextView(this).apply { text = "✓"; setTextColor(Color.WHITE); visibility = View.INVISIBLE }
            section.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dpToPx(44)
                setPadding(dpToPx(12), 0, dpToPx(12), 0)
                addView(TextView(context).apply {
                    text = label
                    setTextColor(Color.WHITE)
                    // A width of 0 with weight 1 gives the label all of the row's free width,
                    // which pushes the check to the right edge.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                })
                addView(check)
                setOnClickListener { authViewModel.setSetting(key, value) }
            })
            check
        }
    }
    val keepScreen = switch("Layar tetap menyala", "keep_screen_on")
    val keepScreenWhileTalking = switch("Layar menyala saat bicara", "keep_screen_on_while_talking")
    val autoStartRadio = switch("Nyalakan radio saat aplikasi dibuka", "auto_start_radio")
    val lcd = choices("Warna LCD", "lcd_color", listOf("cyan" to "Cyan", "amber" to "Amber", "white" to "Putih", "green" to "Hijau"))
    val theme = choices(
        "Tema", "body_theme",
        listOf("original" to "Original", "floral" to "Floral", "military" to "Militer", "silver" to "Perak"),
    )
    val dmNotifications = switch("Notifikasi pesan langsung", "dm_notifications")
    // This replaces the listener set inside switch, so for this switch only the logic below runs
    // on a click.
    dmNotifications.setOnClickListener {
        // The permission is requested only when the switch is turned on, on Android 13 or later,
        // without POST_NOTIFICATIONS. Turning it off, or any older system, stores the new state
        // directly.
        if (dmNotifications.isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Off until the permission is given; onRequestPermissionsResult stores it on.
            dmNotifications.isChecked = false
            authViewModel.setSetting("dm_notifications", false)
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), MainActivity.REQUEST_NOTIFICATIONS)
        } else authViewModel.setSetting("dm_notifications", dmNotifications.isChecked)
    }
    // lcd and theme are indexed 0 to 3, one per option. Both lists must keep exactly four entries
    // while this call passes them one by one.
    return lifecycleScope.launch {
        collectSettingsUmum(
            this@settingsUmum, keepScreen, keepScreenWhileTalking, autoStartRadio,
            lcd[0], lcd[1], lcd[2], lcd[3], theme[0], theme[1], theme[2], theme[3], dmNotifications,
        )
    }
}
