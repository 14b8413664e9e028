/*
 * Drives MainActivity under Robolectric against Server to check the member dialog, channel roles,
 * the messages dialog, the blacklist dialog and admin-key channel lookups. A test starts with
 * login(), or with withDewi(), which also powers the radio, opens a second socket through
 * Server.radio, moves both users onto a channel with enter() and opens the users list. Messages
 * that reach that socket collect in heard, and friendship changes from the other side are posted
 * over HTTP by asDewi(). Dialog helpers read the most recently shown dialog, so each one must
 * follow the click that opened the wanted dialog.
 */
package id.landefen.free

import android.Manifest
import android.os.BatteryManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MembersTest {
    private lateinit var activity: MainActivity
    /**
     * A getter, so it always reads the binding of whichever activity login() built last.
     */
    private val screen get() = activity.binding
    /**
     * OkHttp calls onMessage off the test thread, so the copy-on-write list lets waitUntil read it
     * while messages are still being appended.
     */
    private val heard = CopyOnWriteArrayList<String>()
    private lateinit var dewi: WebSocket

    private fun login() {
        Server.reset()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.authViewModel.login("andi@example.com", "rahasia123")
        // Later steps need the profile, so the wait holds until userProfile is set after the login
        // call.
        waitUntil { activity.authViewModel.userProfile.value != null }
    }

    /** Andi (owner of channels 1 and 2) on the radio with Dewi, whose socket messages are kept in heard. */
    private fun withDewi(query: String = "") {
        login()
        screen.swPower.performClick()
        // The second socket is opened only once the radio has reached channel 1.
        waitUntil { PttManager.channel.value == 1 }
        dewi = Server.radio("dewi@example.com", object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { heard += text }
        }, query)
        // This ping sets the latency, network and battery shown for the peer: 180 gives "180 ms",
        // and wifi with battery 15 give the good network icon and the bad battery icon checked in
        // the first test.
        dewi.send("""{"type":"ping","t":1,"latency":180,"network":"wifi","battery":15}""")
        enter(1)
        screen.btnUsers.performClick()
    }

    /**
     * Both users join the channel. The wait requires the history to lead with that number and
     * exactly two members, so the peer's own join must have been counted.
     */
    private fun enter(number: Int) {
        PttManager.join(number)
        dewi.send("""{"type":"join","channel":$number}""")
        // The history is set after the members, so that list is the new channel's.
        waitUntil { PttManager.channelHistory.value.firstOrNull()?.number == number && PttManager.members.value.size == 2 }
    }

    /**
     * Root view of the newest dialog.
     */
    private fun latest() = ShadowDialog.getLatestDialog().window!!.decorView

    private fun openDewi(): View {
        waitUntil { screen.usersList.withText("Dewi") != null }
        screen.usersList.withText("Dewi")!!.performClick()
        return latest()
    }

    private fun View.click(text: String) {
        // Dialog content can arrive later than the dialog itself, so the click waits for the text
        // to be shown.
        waitUntil { withText(text)?.isShown == true }
        withText(text)!!.performClick()
    }

    /**
     * Depth-first search that returns v itself when it is an EditText, or else the first EditText
     * below it, or null.
     */
    private fun edit(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }

    /**
     * Logs the peer in through /api/auth/login and posts an empty JSON body to path with the
     * returned access_token.
     */
    private fun asDewi(path: String) {
        val token = Server.call("POST", "/api/auth/login", JSONObject().put("email", "dewi@example.com").put("password", "rahasia123"))
        Server.call("POST", path, JSONObject(), token.getString("access_token"))
    }

    /**
     * Matches on content description, not visible text. single() throws unless exactly one
     * ImageView carries the label, and the result is the resource id its drawable was built from.
     */
    private fun View.icon(label: String): Int {
        val found = ArrayList<View>().also { findViewsWithText(it, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        return shadowOf((found.single() as ImageView).drawable).createdFromResId
    }

    @Test
    fun memberDialogShowsLiveStatusAndFriendshipThroughEachStatusWithPokes() {
        // Sets this device's battery capacity to 80, which the regex below expects in the message
        // the peer receives about user id 1.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        // The query is passed on to the peer's socket, and its value 2.1 later shows as the peer's
        // app version in the dialog.
        withDewi("&app_version=2.1")
        var root = openDewi()
        // Dewi hears the network and battery that Andi's phone reports.
        waitUntil { heard.any { Regex(""""id":1,[^}]*"network":"cellular","battery":80""").containsMatchIn(it) } }
        waitUntil { root.withText("180 ms") != null }
        assertEquals("Langsung", "${root.withText("Langsung")?.text}")
        assertEquals("2.1", "${root.withText("2.1")?.text}")
        assertEquals(R.drawable.ic_state_good, root.icon("Jaringan"))
        assertEquals(R.drawable.ic_state_bad, root.icon("Baterai"))
        // Add, cancel and add again: each click must turn the button into the opposite action
        // before the next one is found.
        root.click("Tambahkan sebagai Teman")
        root.click("Batalkan Permintaan")
        root.click("Tambahkan sebagai Teman")
        waitUntil { root.withText("Batalkan Permintaan") != null }
        // The dialog is opened again after each change made from the other side, so it shows the
        // new friendship state.
        asDewi("/api/friends/1/accept")
        root = openDewi()
        root.click("Colek")
        waitUntil { heard.any { it.contains("\"poke\"") && it.contains("\"from\":1") } }
        // A poke from the peer counts as one unread item on the messages button.
        dewi.send("""{"type":"poke","to":1}""")
        waitUntil { screen.btnMessages.text.toString() == "Pesan (1)" }
        root.click("Akhiri Pertemanan")
        waitUntil { root.withText("Tambahkan sebagai Teman") != null }
        // Once the friendship ends, the poke button stays in the layout but is hidden.
        assertFalse(root.withText("Colek")!!.isShown)
        asDewi("/api/friends/1/add")
        root = openDewi()
        root.click("Terima Pertemanan")
        waitUntil { root.withText("Akhiri Pertemanan") != null }
        // After the peer blocks this user, the dialog shows a disabled "Diblokir" button instead
        // of the friendship actions.
        asDewi("/api/friends/1/block")
        root = openDewi()
        waitUntil { root.withText("Diblokir") != null }
        assertFalse(root.withText("Diblokir")!!.isEnabled)
    }

    @Test
    fun ownerRaisesAMemberWhileASlotIsFreeButNotInAFullChannel() {
        withDewi()
        var root = openDewi()
        // Channel 1 is owned by the logged-in user, so the peer can be raised to channel member
        // and then to staff, and after that the staff button is hidden.
        root.click("Jadikan warga channel")
        waitUntil { root.withText("Keanggotaan: Warga channel") != null }
        root.click("Jadikan staff channel")
        waitUntil { root.withText("Keanggotaan: Staff channel") != null && !root.withText("Jadikan staff channel")!!.isShown }
        // The new role must also reach PttManager.members, where the peer's id is 4.
        waitUntil { PttManager.members.value.first { it.id == 4 }.channelRole == "staff_channel" }
        // By this test's name, channel 2 has no free slot, so the membership line and the raise
        // button stay hidden there.
        enter(2)
        root = openDewi()
        waitUntil { !root.withText("Keanggotaan: Pengguna")!!.isShown }
        assertFalse(root.withText("Jadikan warga channel")!!.isShown)
    }

    @Test
    fun messagesDialogCountsFriendsAndRequestsOpensAChatAndAcceptsARequest() {
        login()
        screen.btnMessages.performClick()
        val root = latest()
        // The counts in the two button labels come from the server's lists: one pending request
        // and, after accepting it, one friend.
        root.click("Daftar Permintaan (1)")
        waitUntil { latest().withText("Citra") != null }
        val requests = latest()
        requests.click("Terima")
        waitUntil { requests.withText("Citra") == null }
        root.click("Daftar Teman (1)")
        waitUntil { latest().withText("Citra") != null }
        (latest().withText("Budi")!!.parent as View).performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(DirectChatActivity::class.java.name, chat.component!!.className)
        assertEquals(2, chat.getIntExtra(DirectChatActivity.EXTRA_PEER_ID, 0))
    }

    @Test
    fun ownerBansAndUnbansAndAMemberOnlyReadsTheBlacklist() {
        withDewi()
        openDewi().click("Daftar hitam")
        val root = latest()
        waitUntil { root.withText("Belum ada yang diblokir.") != null }
        // Typing "cit" is enough to block Citra; unblocking returns the list to its empty text
        // while the search result row still shows.
        edit(root)!!.setText("cit")
        root.click("Blokir")
        root.click("Buka blokir")
        waitUntil { root.withText("Belum ada yang diblokir.") != null && root.withText("Citra (@citra)") != null }
        // In channel 3, which the logged-in user does not own, the blacklist is read-only: no
        // unblock button and a hidden input.
        enter(3)
        openDewi().click("Daftar hitam")
        val readOnly = latest()
        waitUntil { readOnly.withText("Budi") != null }
        assertNull(readOnly.withText("Buka blokir"))
        assertFalse(edit(readOnly)!!.isShown)
    }

    @Test
    fun adminKeyReadsAChannelAndItsRosterAndAWrongKeyIsRefused() = runBlocking {
        Server.reset()
        val detail = speakerDetail("kunci-admin-uji", 1) as ApiResult.Success
        assertEquals(listOf("Nasional", 5, 1), listOf(detail.data.name, detail.data.maxUsers, detail.data.maxStaff))
        val roster = speakerRoster("kunci-admin-uji", 1) as ApiResult.Success
        assertEquals("Andi Wijaya owner", roster.data.joinToString { "${it.name} ${it.role}" })
        assertEquals(403, (speakerDetail("salah", 1) as ApiResult.Error).statusCode)
        assertEquals(403, (speakerRoster("salah", 1) as ApiResult.Error).statusCode)
    }
}
