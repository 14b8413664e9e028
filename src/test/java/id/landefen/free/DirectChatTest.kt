/*
 * Runs the direct-message screen against Server with two live parties: the app signed in with its
 * radio on, and a second account on a WebSocket from Server.radio whose incoming frames are
 * collected in heard. start() waits for the app's connection to reach CONNECTED and for the peer's
 * socket to receive channel 1 before a test goes on, and open() waits until DirectChatActivity
 * reports both friendship and radio confirmed. Messages from the peer are posted over HTTP with
 * the peer's token, and tests read the chat by turning each list row's text into a string. pass()
 * sleeps and advances the main looper by the same time.
 */
package id.landefen.free

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import id.landefen.free.data.PttConnectionState.CONNECTED
import id.landefen.free.data.PttManager
import id.landefen.free.data.UserDataStore
import java.time.Duration
import java.util.concurrent.CountDownLatch
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DirectChatTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Written from OkHttp's listener thread and read from the test thread, so it is only touched
     * inside synchronized(heard).
     */
    private val heard = mutableListOf<JSONObject>()
    private lateinit var dewiSocket: WebSocket
    private lateinit var dewi: String

    /** Andi online with notifications on; Dewi (id 4), his friend, online in his channel. */
    private fun start() {
        Server.reset()
        // Friendship with peer id 4 is set to FRIENDS before the chat ever asks for it.
        Server.stub("friendship", "email" to "andi@example.com", "peer_id" to 4, "status" to "FRIENDS")
        // A chat left marked as open by an earlier test would be treated as open here too.
        DirectChatActivity.openPeerId = 0 // an earlier test's chat is never paused
        // POST_NOTIFICATIONS plus the dm_notifications preference let a message for a closed chat
        // raise a notification.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        UserDataStore(app).put("dm_notifications", true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.authViewModel.login("andi@example.com", "rahasia123")
        waitUntil { main.authViewModel.userProfile.value != null }
        // The DM screen needs the radio connection, which the power switch starts.
        main.binding.swPower.performClick()
        waitUntil { PttManager.connState.value == CONNECTED }
        dewiSocket = Server.radio("dewi@example.com", object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(heard) { heard += JSONObject(text); Unit }
        })
        dewiSocket.send("""{"type":"join","channel":1}""")
        dewi = Server.call("POST", "/api/auth/login", JSONObject().put("email", "dewi@example.com").put("password", "rahasia123"))
            .getString("access_token")
        // Receiving the channel frame for number 1 is the sign the peer's join took effect.
        waitUntil { dewiHeard("channel") { it.optInt("number") == 1 } }
    }

    private fun dewiHeard(type: String, match: (JSONObject) -> Boolean) =
        synchronized(heard) { heard.any { it.optString("type") == type && match(it) } }

    /**
     * By default opens the chat with peer id 4; a notification's intent can be passed instead.
     */
    private fun open(intent: Intent = Intent(app, DirectChatActivity::class.java).putExtra(DirectChatActivity.EXTRA_PEER_ID, 4)) =
        Robolectric.buildActivity(DirectChatActivity::class.java, intent).setup().also { c ->
            waitUntil { c.get().run { friendshipConfirmed && radioConnected } }
        }

    private fun pass(ms: Long) {
        // The sleep lets work on other threads run in real time; the looper is then advanced by
        // the same span so delayed main-thread posts fire as well.
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /**
     * Sends to user id 1, the app's account, which the typing and read frames below also address.
     */
    private fun fromDewi(body: JSONObject) = Server.call("POST", "/api/dm/1/messages", body, dewi)
    /**
     * Each list child is taken to be a TextView, so a different row view type would break the
     * cast.
     */
    private fun DirectChatActivity.shown() = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    private fun DirectChatActivity.shows(text: String) = window.decorView.withText(text) != null
    private fun dialogItem(title: String) = ShadowDialog.getLatestDialog().window!!.decorView.withText(title)!!

    @Test
    fun historySendReplyAndDelete() {
        start()
        fromDewi(JSONObject().put("body", "Halo Andi"))
        val c = open().get()
        assertEquals(listOf("Halo Andi"), c.shown())
        // The options dialog puts its click listener on the label's grandparent, hence the
        // parent.parent click.
        c.list.getChildAt(0).performLongClick()
        (dialogItem("Balas").parent.parent as View).performClick()
        c.composer.setText("Hai juga")
        c.sendButton.performClick()
        waitUntil { c.shown().size == 2 }
        // A reply row shows the quoted sender and text, then the body and a single check mark for
        // sent.
        assertEquals("↪ Dewi: Halo Andi\nHai juga  ✓", c.shown()[1])
        c.list.getChildAt(1).performLongClick()
        (dialogItem("Hapus").parent.parent as View).performClick()
        // The second click on the same label confirms the deletion in the follow-up dialog.
        dialogItem("Hapus").performClick()
        waitUntil { c.shown() == listOf("Halo Andi") }
    }

    @Test
    fun liveEventsUntilTheConnectionIsLost() {
        start()
        val c = open().get()
        waitUntil { c.shows("online · channel yang sama") }
        // Joining channel 2 then 3 and idling 5 seconds lets the presence line settle on the last
        // channel.
        for (number in 2..3) dewiSocket.send("""{"type":"join","channel":$number}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { c.shows("online · channel 3") }
        dewiSocket.send("""{"type":"join","channel":1}""")
        waitUntil { c.shows("online · channel yang sama") }
        dewiSocket.send("""{"type":"dm_typing","to":1,"typing":true}""")
        waitUntil { c.shows("mengetik…") }
        val id = fromDewi(JSONObject().put("body", "Lagi di mana?")).getJSONObject("message").getLong("id")
        // Showing an incoming message with the chat open sends a dm_read by id 1 to the peer.
        waitUntil { c.shown() == listOf("Lagi di mana?") && dewiHeard("dm_read") { it.optInt("by") == 1 } }
        // A message delivered twice is shown once.
        PttManager.dmIncoming.tryEmit(PttManager.DmIncoming(id, 4, "Lagi di mana?", "", "text"))
        // Idling flushes the main looper so a second row, if one were added, would be visible.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, c.shown().size)
        c.composer.setText("Di rumah")
        // Typing alone, before any send, is expected to reach the peer as dm_typing from id 1.
        waitUntil { dewiHeard("dm_typing") { it.optInt("from") == 1 && it.optBoolean("typing") } }
        c.sendButton.performClick()
        waitUntil { c.shown().last() == "Di rumah  ✓" }
        Server.call("POST", "/api/dm/1/read", JSONObject(), dewi)
        // The peer's read call turns the single check into two.
        waitUntil { c.shown().last() == "Di rumah  ✓✓" }
        c.composer.setText("Sebentar")
        // Dropping the app's radio link is expected to clear the typing indicator and disable
        // sending.
        Server.stub("radio-drop", "email" to "andi@example.com")
        waitUntil { !c.radioConnected }
        assertFalse(c.shows("mengetik…"))
        assertTrue(c.shows("Radio mati. Nyalakan radio untuk mengirim pesan."))
        assertFalse(c.sendButton.isEnabled)
    }

    @Test
    fun nonFriendRequestAndDmDenied() {
        start()
        val c = open().get()
        // Friendship drops to NONE after the chat opened; the screen is expected to notice this
        // without reopening.
        Server.stub("friendship", "email" to "andi@example.com", "peer_id" to 4, "status" to "NONE")
        waitUntil { c.shows("Kalian belum berteman. Pesan pertama dikirim sebagai permintaan pesan.") }
        c.composer.setText("Boleh kenalan?")
        c.sendButton.performClick()
        // The first message to a non-friend goes out as a request, and sending stays disabled
        // until it is accepted.
        waitUntil { c.shows("Permintaan pesan terkirim. Tunggu sampai diterima.") && !c.sendButton.isEnabled }
        val request = Server.call("GET", "/api/dm/requests", token = dewi).getJSONArray("items").getJSONObject(0)
        Server.call("POST", "/api/dm/requests/${request.getInt("id")}/accept", JSONObject(), dewi)
        waitUntil { !c.outgoingRequestPending && c.areFriends && c.sendButton.isEnabled }
        // A deny listing dm blocks sending; the next deny with an empty list lifts the block.
        Server.stub("deny", "email" to "andi@example.com", "permissions" to JSONArray(listOf("dm")))
        waitUntil { c.shows("Anda tidak diizinkan mengirim pesan langsung.") && !c.sendButton.isEnabled }
        Server.stub("deny", "email" to "andi@example.com", "permissions" to JSONArray())
        waitUntil { c.sendButton.isEnabled }
    }

    @Test
    fun draftsComeBackAndBlankOnesStayCleared() {
        start()
        // Run with text and with an empty string, showing a blank draft also comes back blank
        // instead of keeping older text.
        for (typed in listOf("Nanti kukabari", "")) {
            val c = open()
            c.get().composer.setText(typed)
            // 600 ms of real and looper time lets the delayed draft save run before the activity
            // is torn down.
            pass(600)
            waitUntil { UserDataStore(app).getDmDraft(4) == typed }
            c.pause().stop().destroy()
            assertEquals(typed, open().get().composer.text.toString())
        }
        open().apply {
            get().composer.run { setText("Sebentar"); setText("") }
            pass(600)
            // A countdown task is queued and awaited, so the stored draft is read only once the
            // queue has reached that task.
            CountDownLatch(1).also { DmDraftPersistenceQueue.submit(it::countDown) }.await()
            assertEquals("", UserDataStore(app).getDmDraft(4))
            get().composer.setText("Cepat-cepat pergi")
        }.pause().stop().destroy()
        // Text typed just before the activity is destroyed still reaches the store.
        waitUntil { UserDataStore(app).getDmDraft(4) == "Cepat-cepat pergi" }
    }

    @Test
    fun voiceNotes() {
        start()
        val c = open().get()
        // With an empty composer the send button starts recording, and its label changes.
        c.sendButton.performClick()
        assertEquals("Kirim rekaman", c.sendButton.text)
        pass(1000)
        c.sendButton.performClick()
        // One second of recording is shown as a 1-second voice note.
        waitUntil { c.shown() == listOf("▶ Pesan suara 1 dtk  ✓") }
        fromDewi(JSONObject().put("type", "voice").put("media_base64", "AAAA").put("media_mime", "audio/mp4").put("media_duration_ms", 3000))
        // media_duration_ms 3000 is shown as 3 seconds.
        waitUntil { c.shown().last() == "▶ Pesan suara 3 dtk" }
        val url = c.adapter.items.last().mediaUrl!!
        // ShadowMediaPlayer needs media info registered for the exact URL before playback can
        // reach STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(3000, 0))
        c.list.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(c.player).state)
        c.sendButton.performClick()
        // Losing the radio mid-recording drops the recorder and shows a toast, and no row is
        // added.
        Server.stub("radio-drop", "email" to "andi@example.com")
        waitUntil { c.recorder == null }
        assertTrue(ShadowToast.showedToast("Koneksi radio terputus. Rekaman dibatalkan."))
        assertEquals(2, c.shown().size)
    }

    @Test
    fun closedChatNotifiesAndTheNotificationOpensIt() {
        start()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        fromDewi(JSONObject().put("body", "Ada kabar?"))
        // With no chat open, the message raises exactly one notification.
        waitUntil { manager.allNotifications.size == 1 }
        manager.allNotifications[0].contentIntent.send()
        // The activity started by the notification's content intent is built with that intent, so
        // it opens the same chat.
        val c = open(shadowOf(app).nextStartedActivity).get()
        assertEquals(listOf("Ada kabar?"), c.shown())
        fromDewi(JSONObject().put("body", "Masih di sana?"))
        waitUntil { c.shown().size == 2 }
        // While the chat is open, a further message adds a row but no second notification.
        assertEquals(1, manager.allNotifications.size)
    }
}
