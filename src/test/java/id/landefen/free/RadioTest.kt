/*
 * Tests the radio screen: the power switch, the microphone permission, status and member views,
 * the channel list, and lost or refused connections. login() resets Server, grants the microphone
 * and stores auto_start_radio when asked, builds the activity and logs in. powerOn() switches the
 * radio on and waits until the status shows it connected in Nasional. Peers from Server.radio send
 * JSON join messages, and Server.stub makes the server revoke the session or drop the radio socket
 * mid-test. Most checks wait on displayed texts, since the radio updates them asynchronously.
 */
package id.landefen.free

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import id.landefen.free.data.PttConnectionState.CONNECTED
import id.landefen.free.data.PttConnectionState.CONNECTING
import id.landefen.free.data.PttConnectionState.OFFLINE
import id.landefen.free.data.PttManager
import id.landefen.free.data.UserDataStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RadioTest {
    private lateinit var activity: MainActivity
    private val screen get() = activity.binding

    /**
     * mic false leaves RECORD_AUDIO ungranted; autoStart stores auto_start_radio before the
     * activity is built.
     */
    private fun login(mic: Boolean = true, autoStart: Boolean = false) {
        Server.reset()
        if (mic) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        if (autoStart) UserDataStore(RuntimeEnvironment.getApplication()).put("auto_start_radio", true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.authViewModel.login("andi@example.com", "rahasia123")
        // The profile sync after login is done, so no call of it meets a session a test has revoked.
        waitUntil { activity.authViewModel.userProfile.value != null }
    }

    private fun powerOn() {
        screen.swPower.performClick()
        waitUntil { screen.tvStatus.text.toString() == "Terhubung · Nasional" }
    }

    /**
     * Returns the channel dialog's root once its list has loaded, which shows as channel 1's name
     * "Nasional".
     */
    private fun channelList(): View {
        screen.btnChannels.performClick()
        return ShadowDialog.getLatestDialog().window!!.decorView.also { root -> waitUntil { root.withText("Nasional") != null } }
    }

    /**
     * Depth-first search for the first EditText, starting with the view itself.
     */
    private fun View.editText(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    @Test
    fun radioStartsAfterLoginWhenSetAndTheToggleTurnsItOff() {
        login(autoStart = true)
        // With auto_start_radio set, logging in alone brings the radio to CONNECTED and checks the
        // switch.
        waitUntil { PttManager.connState.value == CONNECTED }
        assertTrue(screen.swPower.isChecked)
        screen.swPower.performClick()
        waitUntil { screen.tvStatus.text.toString() == "Radio mati" }
        assertEquals(OFFLINE, PttManager.connState.value)
        assertFalse(screen.swPower.isChecked)
        // When the radio is off, the TX line reads "radio mati" instead of "siap".
        assertEquals("TX: radio mati", screen.tvTxStatus.text.toString())
    }

    @Test
    fun refusedMicPermissionLeavesTheRadioOff() {
        login(mic = false)
        screen.swPower.performClick()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // The permission denial is passed in by hand, then the looper runs so the toast and switch
        // reset happen.
        activity.onRequestPermissionsResult(
            MainActivity.REQUEST_STARTUP_PERMISSIONS, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(screen.swPower.isChecked)
        assertEquals("Izin mikrofon diperlukan untuk menyalakan radio.", ShadowToast.getTextOfLatestToast())
        assertEquals(OFFLINE, PttManager.connState.value)
    }

    @Test
    fun mainScreenShowsStatusLatencyEventsAndMembers() {
        login()
        powerOn()
        waitUntil { screen.tvLatency.text.startsWith("Latensi ") }
        assertTrue(screen.tvMicStatus.text.startsWith("Mikrofon: "))
        assertTrue(screen.tvSpeakerStatus.text.startsWith("Speaker: "))
        assertTrue(screen.tvHwInfo.text.contains("Android"))
        assertEquals("TX: siap", screen.tvTxStatus.text.toString())
        // The peer joining channel 1 must show in the events and raise the member count to two.
        val peer = Server.radio("dewi@example.com")
        peer.send("""{"type":"join","channel":1}""")
        waitUntil { screen.tvEvents.text.contains("Dewi masuk channel") }
        screen.btnUsers.performClick()
        waitUntil { screen.usersList.childCount == 2 }
        assertNotNull(screen.usersList.withText("Dewi"))
        waitUntil { screen.btnUsers.text.toString() == "Anggota (2)" }
        // Closing with code 1000, a normal WebSocket close, must remove the peer and log its
        // leaving.
        peer.close(1000, null)
        waitUntil { screen.usersList.childCount == 1 && screen.tvEvents.text.contains("Dewi keluar channel") }
    }

    @Test
    fun channelListRefreshesAndFiltersByTabAndSearchInPages() {
        login()
        powerOn()
        val root = channelList()
        assertNotNull(root.withText("Saat ini: Nasional"))
        // At first the logged-in user is channel 1's only member.
        assertNotNull(root.withText("CH 1 · 1 orang"))
        Server.radio("dewi@example.com").send("""{"type":"join","channel":1}""")
        waitUntil { screen.tvEvents.text.contains("Dewi masuk channel") }
        // Advancing the clock by 4 seconds lets the open list refresh, so the peer's join shows as
        // "2 orang".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        waitUntil { root.withText("CH 1 · 2 orang") != null }
        // The list is paged: "Darurat" is not in the first page, and the "show 2 more" button
        // brings in two more channels, one of them "Begadang".
        assertNull(root.withText("Darurat"))
        root.withText("Tampilkan 2 lagi")!!.performClick()
        assertNotNull(root.withText("Begadang"))
        root.withText("Regional")!!.performClick()
        assertNull(root.withText("Nasional"))
        // The Regional tab hides Nasional, and the search "ban" matches "Bandung" but not
        // "Jakarta", so the search ignores case.
        root.editText()!!.setText("ban")
        assertNotNull(root.withText("Bandung"))
        assertNull(root.withText("Jakarta"))
    }

    @Test
    fun pickingAChannelJoinsItAndLeavingByHand() {
        login()
        powerOn()
        val root = channelList()
        (root.withText("Relawan")!!.parent as View).performClick()
        waitUntil { screen.tvStatus.text.toString() == "Terhubung · Relawan" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // History lists the newest channel first, as number and name: 6 Relawan, then 1 Nasional.
        waitUntil { screen.tvHistory.text.toString() == "Riwayat: 6 Relawan, 1 Nasional" }
        waitUntil { screen.btnUsers.text.toString() == "Anggota (1)" }
        // A manual leave keeps the connection but leaves the channel, disables the button, and
        // drops the count from the member button's label.
        screen.btnEnterLeaveManual.performClick()
        waitUntil { screen.tvStatus.text.toString() == "Terhubung · di luar channel" }
        assertFalse(screen.btnEnterLeaveManual.isEnabled)
        waitUntil { screen.btnUsers.text.toString() == "Anggota" }
        activity.authViewModel.logout()
        // Logging out clears the history line.
        waitUntil { screen.tvHistory.text.isEmpty() }
    }

    @Test
    fun refusedWsTokenEndsOffline() {
        login()
        // The session is revoked before power on, so connecting ends with the revoked-session
        // message and OFFLINE.
        Server.stub("revoke", "email" to "andi@example.com")
        screen.swPower.performClick()
        waitUntil { screen.tvStatus.text.toString() == "Sesi telah dicabut. Silakan masuk lagi." }
        assertEquals(OFFLINE, PttManager.connState.value)
    }

    @Test
    fun droppedConnectionReconnectsWhilePowerIsOn() {
        login()
        powerOn()
        // The server drops the radio socket; with power still on, the state passes through
        // CONNECTING back to Nasional and logs the lost connection.
        Server.stub("radio-drop", "email" to "andi@example.com")
        waitUntil { PttManager.connState.value == CONNECTING }
        waitUntil { screen.tvStatus.text.toString() == "Terhubung · Nasional" }
        assertTrue(screen.tvEvents.text.contains("Koneksi radio terputus"))
    }
}
