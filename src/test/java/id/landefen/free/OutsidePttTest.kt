/*
 * Tests push-to-talk from outside the main screen's button: the floating overlay panel, a bound
 * physical key in toggle and hold modes, a key pressed while the app is in the background, and
 * lock-screen handling on Xiaomi devices. start() resets Server and PttHardwareBridge, stores any
 * settings, builds the activity, and records every pttPressed value in presses. It can also set
 * the connection state to CONNECTED with no socket. Robolectric runs the main looper only when
 * told, so idle() is called after each input, and idle(ms) advances the clock past the key timing
 * windows these tests depend on.
 */
package id.landefen.free

import android.Manifest
import android.app.AppOpsManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.KeyEvent
import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.ACTION_UP
import android.view.KeyEvent.KEYCODE_HEADSETHOOK
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.lifecycleScope
import id.landefen.free.data.FloatingPttController
import id.landefen.free.data.PttConnectionState
import id.landefen.free.data.PttHardwareBridge
import id.landefen.free.data.PttManager
import id.landefen.free.data.UserDataStore
import java.time.Duration
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class OutsidePttTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each value pttPressed emits, in order: in hold mode a key down adds true and the release
     * adds false.
     */
    private val presses = mutableListOf<Boolean>()

    /**
     * Runs queued main-looper work and moves its clock forward by ms, which is what lets delayed
     * key handling fire.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A fresh app whose talk requests land in presses; connected unless the test powers the radio itself. */
    private fun start(connect: Boolean = true, settings: Map<String, Any> = emptyMap()) =
        Robolectric.buildActivity(MainActivity::class.java).also {
            Server.reset()
            PttHardwareBridge.reset()
            // Settings are written before setup() so the activity already sees them when it is
            // created.
            settings.forEach { (key, value) -> UserDataStore(app).put(key, value) }
            val activity = it.setup().get()
            // Collection starts after setup, so presses only records emissions from after the
            // activity is created.
            activity.lifecycleScope.launch { activity.pttViewModel.pttPressed.collect { pressed -> presses += pressed } }
            if (connect) PttManager.connState.value = PttConnectionState.CONNECTED
            idle()
        }

    private fun openSettings(activity: MainActivity): View {
        activity.binding.btnSettings.performClick()
        idle()
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    /**
     * Sends one KeyEvent through the given dispatcher, runs the looper, and returns whether the
     * event was consumed.
     */
    private fun key(to: (KeyEvent) -> Boolean, action: Int, code: Int = KEYCODE_HEADSETHOOK) = to(KeyEvent(action, code)).also { idle() }

    /**
     * The panel is the window-manager view that holds the "×" close button, or null while none is
     * attached.
     */
    private fun panel() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.firstOrNull { it.withText("×") != null }

    @Test
    fun floatingPanelAsksForOverlayShowsWhileConnectedAndClosesItself() {
        val activity = start(connect = false).get()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.authViewModel.login("andi@example.com", "rahasia123")
        waitUntil { activity.authViewModel.loggedInUser.value != null }
        val settings = openSettings(activity)
        // Without overlay permission the option opens the system overlay-permission screen and
        // stays off.
        settings.withText("PTT melayang")!!.performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertFalse(FloatingPttController.enabled(app))
        ShadowSettings.setCanDrawOverlays(true)
        settings.withText("PTT melayang")!!.performClick()
        idle()
        // With permission granted the option turns on, but no panel is attached until the radio is
        // powered.
        assertTrue(FloatingPttController.enabled(app) && panel() == null)
        activity.binding.swPower.performClick()
        waitUntil { panel()?.withText("Nasional") != null }
        // The panel starts and ends a talk; closing it leaves the screen's later talk on.
        val down = { v: View -> v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0)).also { idle() } }
        panel()!!.withText("● Tekan untuk bicara")!!.let { down(it); down(it) }
        down(activity.binding.btnPtt)
        panel()!!.withText("×")!!.performClick()
        idle()
        // The final check needs all three: the option is off, the panel is gone, and
        // transmitActive is still true.
        assertTrue(!FloatingPttController.enabled(app) && panel() == null && PttManager.transmitActive.value)
    }

    @Test
    fun boundKeyTalksInToggleAndHoldMode() {
        val activity = start().get()
        val settings = openSettings(activity)
        settings.withText("PTT tombol fisik")!!.performClick()
        (settings.withText("Tombol PTT")!!.parent as View).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // DPAD_UP is not taken as the binding, so isBinding stays true and the dialog keeps
        // waiting.
        key(dialog::dispatchKeyEvent, ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(PttHardwareBridge.isBinding)
        // A headset-hook down and up binds that key; nothing is emitted while binding.
        key(dialog::dispatchKeyEvent, ACTION_DOWN)
        key(dialog::dispatchKeyEvent, ACTION_UP)
        assertNotNull(settings.withText("Tombol Headset"))
        assertNotNull(settings.withText("Tekan Tombol Headset untuk membuka aplikasi lalu bicara"))
        assertEquals(listOf<Boolean>(), presses)

        // Toggle mode: a repeat within 140 ms and the release do nothing; play/pause is the same button.
        key(activity::dispatchKeyEvent, ACTION_DOWN)
        key(activity::dispatchKeyEvent, ACTION_DOWN)
        key(activity::dispatchKeyEvent, ACTION_UP)
        // Waits 200 ms, past the 140 ms repeat window, before the next press.
        idle(200)
        PttManager.transmitActive.value = true
        // This press comes while transmitActive is true and adds the second true; the flag is then
        // cleared so the hold-mode part starts idle.
        key(activity::dispatchKeyEvent, ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        PttManager.transmitActive.value = false
        assertEquals(listOf(true, true), presses)

        // Clicking the toggle-mode option switches to hold mode, where down and up now emit true
        // and then false.
        settings.withText("Mode toggle (tekan sekali untuk bicara, sekali lagi untuk selesai)")!!.performClick()
        idle(200)
        key(activity::dispatchKeyEvent, ACTION_DOWN)
        key(activity::dispatchKeyEvent, ACTION_UP)
        assertEquals(listOf(true, true, true, false), presses)
        // Volume up is not the bound key, so the activity does not consume it.
        assertFalse(key(activity::dispatchKeyEvent, ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
    }

    @Test
    fun boundKeyInTheBackgroundOpensTheAppThenTalksOnResumeOrAfterTimeout() {
        // The key is enabled, bound to the headset hook, and set to open the app when pressed in
        // the background.
        val settings = mapOf("hw_ptt_enabled" to true, "hw_ptt_keycode" to KEYCODE_HEADSETHOOK, "hw_ptt_open_app" to true)
        val controller = start(settings = settings).pause()
        idle(500) // the first gesture is claimed 450 ms after the last one, at t=0
        // In the background the bridge consumes the key and starts MainActivity instead of
        // emitting a press.
        assertTrue(key(PttHardwareBridge::handlePhysicalKey, ACTION_DOWN))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(listOf<Boolean>(), presses)
        // The press is held until the activity resumes, which then emits a single true.
        controller.resume()
        idle()
        assertEquals(listOf(true), presses)

        controller.pause()
        idle(500)
        // If the activity is not resumed, the held press comes anyway: nothing at once, and one
        // true within the next 300 ms.
        key(PttHardwareBridge::handlePhysicalKey, ACTION_DOWN)
        assertEquals(listOf(true), presses)
        idle(300)
        assertEquals(listOf(true, true), presses)
    }

    @Test
    fun onXiaomiTheRadioShowsOverTheLockScreenWhileOnAndAsksOnceForItsOpAndBattery() {
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowSettings.setCanDrawOverlays(true)
        // App op 10020 is set to MODE_IGNORED for this app's uid and package before start, and the
        // activity then shows the lock-screen prompt checked below.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(10020, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        val activity = start().get()
        // While the radio is connected, the activity is set to show over the lock screen and to
        // turn the screen on.
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
        val dialogs = ShadowDialog.getShownDialogs().map { it.window!!.decorView }
        val xiaomiText = "Izinkan \"Tampilkan di layar kunci\" di pengaturan izin aplikasi agar radio dapat muncul di layar kunci."
        assertNotNull(dialogs.firstNotNullOfOrNull { it.withText(xiaomiText) })
        assertNotNull(dialogs.firstNotNullOfOrNull { it.withText("Optimasi baterai") })

        val shown = ShadowDialog.getShownDialogs().size
        // Going offline clears showWhenLocked. After reconnecting, the number of shown dialogs
        // must not grow, so each prompt is asked only once.
        PttManager.connState.value = PttConnectionState.OFFLINE
        idle()
        assertFalse(shadowOf(activity).showWhenLocked)
        PttManager.connState.value = PttConnectionState.CONNECTED
        idle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }
}
