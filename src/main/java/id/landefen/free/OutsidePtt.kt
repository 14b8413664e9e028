/*
 * Connects the PTT settings, the hardware and media-button keys, and the lock-screen and battery
 * prompts to the shared PttHardwareBridge and PttManager.store. settingsPttHw builds switches that
 * write through authViewModel.setSetting. collectHardwarePttSettings reads the same keys back as
 * flows and copies them into the bridge's fields whenever any of them changes. setupHardwarePtt
 * gives the bridge lambdas that feed pttViewModel.pttPressed, so key presses take the same path as
 * the on-screen button. Both prompts store a flag before showing, so each is asked only while that
 * flag is unset.
 */
package id.landefen.free

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import id.landefen.free.data.FloatingPttController
import id.landefen.free.data.PttConnectionState
import id.landefen.free.data.PttHardwareBridge
import id.landefen.free.data.PttManager
import id.landefen.free.data.RadioWakePermission
import id.landefen.free.data.UserDataStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Store keys shared by the settings switches and the collector; a keycode of 0 means no key is
 * bound.
 */
private const val HW_PTT_KEYCODE = "hw_ptt_keycode"
private const val HW_PTT_OPEN_APP = "hw_ptt_open_app"

/** Settings → PTT: the floating panel, the hold/toggle mode and the hardware key. */
internal fun MainActivity.settingsPttHw(section: LinearLayout): Job {
    val store = PttManager.store
    fun switch(title: String, on: Boolean) = SwitchCompat(this).apply {
        text = title
        setTextColor(Color.WHITE)
        minHeight = dpToPx(48)
        isChecked = on
    }
    val floating = switch("PTT melayang", FloatingPttController.enabled(this))
    floating.setOnClickListener {
        if (floating.isChecked && !FloatingPttController.permitted(this)) {
            // Off until the permission is given; the user turns it on again on coming back.
            floating.isChecked = false
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        } else FloatingPttController.setEnabled(this, floating.isChecked)
    }
    // Toggle mode is on unless the user has turned it off.
    val toggle = switch("Mode toggle (tekan sekali untuk bicara, sekali lagi untuk selesai)", store.get(UserDataStore.PTT_TOGGLE_MODE, true))
    toggle.setOnClickListener { authViewModel.setSetting(UserDataStore.PTT_TOGGLE_MODE, toggle.isChecked) }
    val hwPtt = switch("PTT tombol fisik", false)
    hwPtt.setOnClickListener { authViewModel.setSetting("hw_ptt_enabled", hwPtt.isChecked) }
    // Held in a Ref so the binding callback and refreshHwOpenAppUi read and write the same current
    // keycode.
    val selectedHwKeycode = Ref.IntRef().apply { element = store.get(HW_PTT_KEYCODE, 0) }
    val hwOpenAppSwitch = switch("Buka aplikasi saat tombol ditekan", store.get(HW_PTT_OPEN_APP, false))
    hwOpenAppSwitch.setOnClickListener { authViewModel.setSetting(HW_PTT_OPEN_APP, hwOpenAppSwitch.isChecked) }
    val hwOpenAppSub = TextView(this).apply { setTextColor(0xFFA9BDCF.toInt()) }
    val hwOpenApp = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(hwOpenAppSwitch); addView(hwOpenAppSub) }
    val hwOpenAppDivider = divider()
    // lateinit lets the row's own click lambda refer to the row once it exists.
    lateinit var hwBind: View
    hwBind = actionRow("Tombol PTT") {
        setActionSubtitle(hwBind, "Tekan tombol yang ingin dipakai…")
        // Each keycode given to the callback is saved, shown as the subtitle and used to decide
        // whether the open-app row is offered.
        PttHardwareBridge.bindingCallback = { keycode ->
            selectedHwKeycode.element = keycode
            authViewModel.setSetting(HW_PTT_KEYCODE, keycode)
            setActionSubtitle(hwBind, PttHardwareBridge.keyLabel(keycode))
            refreshHwOpenAppUi(hwPtt, selectedHwKeycode, hwOpenApp, hwOpenAppDivider, hwOpenAppSwitch, hwOpenAppSub)
        }
    }
    setActionSubtitle(hwBind, PttHardwareBridge.keyLabel(selectedHwKeycode.element))
    val hwBindDivider = divider()
    listOf(floating, toggle, hwPtt, hwBind, hwBindDivider, hwOpenApp, hwOpenAppDivider).forEach { section.addView(it) }
    // The returned job belongs to the caller; when it ends, for any reason, the bridge stops
    // holding a callback into these views.
    return lifecycleScope.launch {
        settingsPttHwJob(
            this@settingsPttHw, hwPtt, hwBind, hwBindDivider, selectedHwKeycode, hwOpenApp, hwOpenAppDivider, hwOpenAppSwitch, hwOpenAppSub,
        )
    }.apply { invokeOnCompletion { PttHardwareBridge.bindingCallback = null } }
}

/** The stored hardware-PTT settings, handed to the bridge for as long as the activity lives. */
internal suspend fun MainActivity.collectHardwarePttSettings() {
    val store = PttManager.store
    // The lambda stored on the bridge keeps the application context rather than this activity.
    val app = applicationContext
    // combine runs the block with the latest value of all four flows each time any of them emits,
    // so the bridge always holds a consistent set. collect() only drives it until the caller is
    // cancelled.
    combine(
        authViewModel.hwPttEnabled, store.flow(HW_PTT_KEYCODE, 0), store.pttToggleModeFlow, store.flow(HW_PTT_OPEN_APP, false),
    ) { enabled, keycode, toggle, openApp ->
        PttHardwareBridge.hwEnabled = enabled
        PttHardwareBridge.hwKeycode = keycode
        PttHardwareBridge.toggleMode = toggle
        // A press that opens the app cannot be held across the start, so it toggles.
        PttHardwareBridge.forceToggleForBoundPtt = openApp
        // NEW_TASK is required when starting an activity from the application context;
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
        PttHardwareBridge.onBoundPttPressed = if (openApp) { _ ->
            app.startActivity(
                Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
        } else null
    }.collect()
}

/** Hardware keys talk through pttPressed; media buttons reach the bridge through a session while in the background. */
internal fun MainActivity.setupHardwarePtt() {
    // tryEmit does not suspend, and a value the flow cannot take is dropped; the trailing Unit
    // gives the lambda the (Boolean) -> Unit shape the bridge fields take.
    val set = { pressed: Boolean -> pttViewModel.pttPressed.tryEmit(pressed); Unit }
    // In toggle mode every press toggles (startVoiceTransmission); a forced toggle in hold mode sends the stop itself.
    val toggle = { set(PttManager.store.get(UserDataStore.PTT_TOGGLE_MODE, true) || !pttViewModel.transmitActive.value) }
    // Hardware keys and the phone's volume keys share the same two handlers.
    PttHardwareBridge.hwSet = set
    PttHardwareBridge.phoneVolumeSet = set
    PttHardwareBridge.hwToggle = toggle
    PttHardwareBridge.phoneVolumeToggle = toggle
    PttHardwareBridge.canTalkProvider = { connected && !PttManager.muted.value && !PttManager.selfSilenced.value }
    val session = MediaSessionCompat(this, "Landefen PTT")
    session.setCallback(object : MediaSessionCompat.Callback() {
        override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
            @Suppress("DEPRECATION")
            val event = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            // && binds tighter than ||, so the default handling runs only when there is no key
            // event or the bridge does not handle it.
            return event != null && PttHardwareBridge.handlePhysicalKey(event) || super.onMediaButtonEvent(mediaButtonEvent)
        }
    })
    // The session receives media buttons only while it is active.
    session.isActive = true
    lifecycleScope.launch {
        // Suspends until lifecycleScope is cancelled, then releases the session in finally.
        try { awaitCancellation() } finally { session.release() }
    }
}

/** While the radio is on, it may show over the lock screen; where a permission is missing the user is asked once. */
fun MainActivity.prepareRadioLockScreen() {
    val state = pttViewModel.connState.value
    // The radio counts as on when powerIntent is set or the connection is anything but OFFLINE.
    val on = powerIntent || state != PttConnectionState.OFFLINE
    @Suppress("DEPRECATION")
    val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
    // From API 27 the activity methods are used; older versions set or clear the equivalent window
    // flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(on)
        setTurnScreenOn(on)
    } else if (on) window.addFlags(flags) else window.clearFlags(flags)
    // Prompts only when connected, when the wake permission is not ready and when it has not been
    // asked before.
    if (state != PttConnectionState.CONNECTED || RadioWakePermission.ready(this) || PttManager.store.get("lock_screen_asked", false)) return
    // Saved before the dialog shows, so dismissing with "Nanti" still counts as asked.
    PttManager.store.put("lock_screen_asked", true)
    // A missing overlay permission is asked for first; otherwise the lock-screen permission
    // settings are opened.
    val overlay = !FloatingPttController.permitted(this)
    AlertDialog.Builder(this)
        .setTitle("Radio di layar kunci")
        .setMessage(
            if (overlay) "Izinkan aplikasi tampil di atas aplikasi lain agar radio dapat muncul di layar kunci."
            else "Izinkan \"Tampilkan di layar kunci\" di pengaturan izin aplikasi agar radio dapat muncul di layar kunci.",
        )
        .setPositiveButton("Buka pengaturan") { _, _ ->
            val intent = if (overlay) Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            else RadioWakePermission.settingsIntent(this)
            // runCatching keeps a device without that settings screen from crashing the app.
            runCatching { startActivity(intent) }
        }
        .setNegativeButton("Nanti", null)
        .show()
}

/** Asks once, while connected, to leave the app out of battery optimisation so the radio stays on. */
fun MainActivity.maybeShowBatteryDialog() {
    // Stops if the user was already asked or the app is already exempt from battery optimisation.
    if (PttManager.store.get("battery_asked", false) ||
        getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
    ) return
    PttManager.store.put("battery_asked", true)
    AlertDialog.Builder(this)
        .setTitle("Optimasi baterai")
        .setMessage("Agar radio tetap tersambung saat layar mati, izinkan aplikasi berjalan tanpa optimasi baterai.")
        .setPositiveButton("Izinkan") { _, _ ->
            runCatching {
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
            }
        }
        .setNegativeButton("Nanti", null)
        .show()
}
