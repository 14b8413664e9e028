/*
 * Drives push-to-talk end to end against the local server. A second account's socket (Peer) joins
 * channel 1, the microphone is fed a constant sample level through ShadowAudioRecord, and the
 * frames the peer receives and the buffers the app writes to AudioTrack are checked. start resets
 * server, PttManager and tone state, installs the audio hooks, stores any given settings before
 * building the activity, then logs in; powerOnWithPeer must come after it. The tests cover device
 * choice, tones, gain and VOX, and refused talks.
 */
package id.landefen.free

import android.media.AudioDeviceInfo.*
import android.media.AudioManager
import android.media.AudioRecord
import android.media.ToneGenerator.*
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SeekBar
import id.landefen.free.data.PttManager
import id.landefen.free.data.UserDataStore
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TalkTest {
    private lateinit var activity: MainActivity
    private val screen get() = activity.binding
    /** Every sample the microphone gives. */
    @Volatile private var level: Short = 0
    /**
     * This holds every buffer written to any AudioTrack; a copy-on-write list lets the test thread
     * iterate while audio threads append.
     */
    private val played = CopyOnWriteArrayList<ByteArray>()
    /**
     * This is the AudioRecord the app opened most recently, captured by the source provider in
     * start.
     */
    @Volatile private var recorder: AudioRecord? = null

    /**
     * The peer is a second client on the radio that keeps binary audio frames and ignores text
     * messages.
     */
    private class Peer : WebSocketListener() {
        val frames = CopyOnWriteArrayList<ByteString>()
        lateinit var ws: WebSocket
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames += bytes }
        fun send(type: String) = ws.send("""{"type":"$type","channel":1}""")
        /**
         * Decodes the first 16-bit little-endian sample of the newest frame: for 1000 the bytes E8
         * 03 give 232 or (3 shl 8) = 232 + 768 = 1000. Masking the low byte keeps its sign out of
         * the high bits.
         */
        fun lastSample() = frames.last().let { it[0].toInt() and 0xFF or (it[1].toInt() shl 8) }
        /**
         * The frame is 320 bytes that are all 7, so a played buffer that starts with byte 7 came
         * from the peer.
         */
        fun sendFrame() = ws.send(ByteArray(320) { 7 }.toByteString())
    }

    private fun start(vararg settings: Pair<String, Any>) {
        Server.reset()
        // PttManager is one object for the whole run, so a mute left on by an earlier test is
        // cleared here.
        PttManager.muted.value = false
        ShadowToneGenerator.reset()
        // Each AudioRecord the app opens is kept in recorder and reads from this source.
        ShadowAudioRecord.setSourceProvider { recorder = it; object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Pacing each read at 20 ms keeps the capture loop from spinning and lets the test
                // change level between reads.
                Thread.sleep(20)
                // The whole requested span is filled with the current level, so every sample sent
                // equals it.
                a.fill(level, offset, offset + size)
                return size
            }
        } }
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO")
        // Settings are written after Server.reset, which clears stored preferences, and before the
        // activity is built, so it starts with them.
        settings.forEach { UserDataStore(RuntimeEnvironment.getApplication()).put(it.first, it.second) }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.authViewModel.login("andi@example.com", "rahasia123")
        waitUntil { activity.authViewModel.loggedInUser.value != null }
    }

    private fun powerOnWithPeer() = Peer().also { peer ->
        screen.swPower.performClick()
        waitUntil { screen.tvStatus.text.toString() == "Terhubung · Nasional" }
        // This logs the second seeded account in and opens its own socket with this Peer as
        // listener.
        peer.ws = Server.radio("dewi@example.com", peer)
        peer.send("join")
        // Two members means the app has seen the peer join.
        waitUntil { PttManager.members.value.size == 2 }
    }

    private fun tones() = ShadowToneGenerator.getPlayedTones().map { it.type() }

    /**
     * Each call is a press and release; the tests treat one tap as starting a talk and the next as
     * ending it. The trailing waitUntil idles the main looper once so the touches are handled.
     */
    private fun tapPtt() = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        screen.btnPtt.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 0f, 0f, 0))
    }.also { waitUntil { true } }

    private fun settings() = screen.btnSettings.performClick().let { ShadowDialog.getLatestDialog().window!!.decorView }

    /**
     * Seek bars come back in depth-first layout order, and the indexes used in the tests rely on
     * that order.
     */
    private fun View.seekBars(): List<SeekBar> = when (this) {
        is SeekBar -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).seekBars() }
        else -> emptyList()
    }

    /**
     * This calls the listener as a user drag would (fromUser true), but the bar's own progress
     * does not move.
     */
    private fun SeekBar.slide(to: Int) = shadowOf(this).onSeekBarChangeListener.onProgressChanged(this, to, true)

    private fun lastEvent() = screen.tvEvents.text.lines().last()
    private fun keepsScreenOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun talkIsHeardByAPeerAndThePeerIsHeardWithTones() {
        // This is stored before start-up, so the screen is kept on only while talking.
        start("keep_screen_on_while_talking" to true)
        val audio = shadowOf(activity.getSystemService(AudioManager::class.java))
        // A port's role: 1 records, 2 plays.
        fun device(name: String, type: Int, role: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
            // The builder sets only the type, so the name and role are written into the device's
            // port through reflection.
            listOf("mName" to name, "mRole" to role).forEach { (f, v) -> ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(it, "mPort"), f, v) }
        }
        audio.setInputDevices(listOf(device("Mic bawaan", TYPE_BUILTIN_MIC, 1), device("Headset kabel", TYPE_WIRED_HEADSET, 1)))
        audio.setOutputDevices(listOf(device("Speaker bawaan", TYPE_BUILTIN_SPEAKER, 2), device("Headphone kabel", TYPE_WIRED_HEADPHONES, 2)))
        val peer = powerOnWithPeer()
        // Index 1 of the mic list is the wired headset; index 3 of the speaker spinner lands on
        // the wired headphones, as the status texts then confirm.
        screen.spMic.setSelection(1)
        screen.spSpeaker.setSelection(3)
        waitUntil { "${screen.tvMicStatus.text} ${screen.tvSpeakerStatus.text}" == "Mikrofon: Headset kabel Speaker: Headphone kabel" }
        level = 1000
        tapPtt()
        waitUntil { peer.frames.isNotEmpty() && screen.tvHeader.text.toString() == "Bicara: Andi Wijaya" }
        // With no gain change, the mic's 1000 arrives unchanged.
        assertEquals(1000, peer.lastSample())
        // The chosen mic is applied as the recorder's preferred device.
        assertEquals("Headset kabel", recorder!!.preferredDevice.productName)
        assertEquals("TX: mengirim", screen.tvTxStatus.text.toString())
        assertTrue(keepsScreenOn())
        tapPtt()
        // An active speaker of 0 means nobody is talking.
        waitUntil { PttManager.activeSpeaker.value == 0 && screen.tvTxStatus.text.toString() == "TX: siap" }
        assertFalse(keepsScreenOn())
        peer.send("talk_start")
        waitUntil { screen.tvHeader.text.toString() == "Bicara: Dewi" }
        peer.sendFrame()
        peer.send("talk_stop")
        waitUntil { played.any { it[0] == 7.toByte() } && PttManager.activeSpeaker.value == 0 }
        // lastSpeakers is keyed by channel number, and channel 1 now lists Dewi.
        assertEquals("Dewi", PttManager.lastSpeakers.value[1]!!.first().name)
        // The end tone follows the speaker's change on the socket's thread.
        waitUntil { tones() == listOf(TONE_SUP_CONFIRM, TONE_PROP_BEEP2, TONE_PROP_ACK, TONE_PROP_BEEP, TONE_PROP_PROMPT) }
    }

    @Test
    fun audioSettingsAndVoxChangeWhatIsSentAndPlayed() {
        start()
        var root = settings()
        // The first bar is slid to 20 and the second to 30.
        root.seekBars()[0].slide(20)
        root.seekBars()[1].slide(30)
        // This turns the connection tone off, so TONE_SUP_CONFIRM is absent after power-on.
        root.withText("Nada saat terhubung")!!.performClick()
        waitUntil { root.withText("2.0x") != null && root.withText("Intro aktif · Mulai 30% · Selesai 60% · Lawan 60%") != null }
        val peer = powerOnWithPeer()
        assertFalse(TONE_SUP_CONFIRM in tones())
        level = 1000
        tapPtt()
        waitUntil { peer.frames.isNotEmpty() }
        // A bar at 20 reads 2.0x, so the mic's 1000 goes out as 2000.
        assertEquals(2000, peer.lastSample())
        tapPtt()
        root = settings()
        root.withText("VOX")!!.performClick()
        // In VOX mode the gain is locked at 1.0x, so the 3000 below goes out as 3000, not 6000.
        waitUntil { root.withText("Dikunci ke 1.0x saat mode VOX aktif") != null }
        level = 3000
        // There is no PTT tap here; the louder mic level alone starts transmitting, and the
        // silence that follows ends it.
        waitUntil { PttManager.transmitActive.value && peer.lastSample() == 3000 }
        level = 0
        waitUntil { !PttManager.transmitActive.value }
    }

    @Test
    fun refusedTalksMuteAndCuttingInAfterTheTalkLimit() {
        start()
        // Pressing talk before power-on is refused with an event line.
        PttManager.pressTalk()
        waitUntil { lastEvent() == "Radio belum terhubung." }
        val peer = powerOnWithPeer()
        val andi = "email" to "andi@example.com"
        // The app learns of the silencing asynchronously, so the flag is awaited before tapping.
        Server.stub("radio-permissions", andi, "silenced" to true)
        waitUntil { PttManager.selfSilenced.value }
        tapPtt()
        // The refusal is logged within the tap's own idle, so it is asserted directly.
        assertEquals("Anda sedang dibisukan.", lastEvent())
        Server.stub("radio-permissions", andi, "denied" to listOf("talk"))
        waitUntil { "talk" in PttManager.deniedUserPermissions.value }
        tapPtt()
        assertEquals("Anda tidak diizinkan bicara.", lastEvent())
        // With no fields, the account's restrictions are lifted.
        Server.stub("radio-permissions", andi)
        screen.btnMute.performClick()
        assertEquals("Speaker mati", screen.btnMute.text.toString())
        tapPtt()
        assertEquals("Speaker dimatikan, nyalakan dulu untuk bicara.", lastEvent())
        peer.send("talk_start")
        peer.sendFrame()
        peer.send("talk_stop")
        waitUntil { PttManager.lastSpeakers.value[1] != null && PttManager.activeSpeaker.value == 0 }
        // While muted, the peer's audio is not played and only the connection tone sounds.
        assertTrue(played.isEmpty())
        assertEquals(listOf(TONE_SUP_CONFIRM), tones())
        screen.btnMute.performClick()
        // Channel 1 becomes barge-protected with a 2000 ms talk limit; also waiting for an empty
        // denied set shows that the earlier lifting reached the app.
        Server.stub("radio-channel", "number" to 1, "barge_protected" to true, "talk_limit_ms" to 2000)
        waitUntil { PttManager.channelBargeProtected.value && PttManager.deniedUserPermissions.value.isEmpty() }
        peer.send("talk_start")
        // 4 is the peer's user id, as bargerNames confirms below.
        waitUntil { PttManager.activeSpeaker.value == 4 }
        tapPtt()
        // Under barge protection the tap is refused while Dewi talks.
        waitUntil { lastEvent() == "Dewi sedang bicara." && !PttManager.transmitActive.value }
        peer.send("talk_stop")
        waitUntil { PttManager.activeSpeaker.value == 0 }
        tapPtt()
        // The test talks until the 2000 ms limit passes, with a longer timeout to allow for it.
        waitUntil(15_000) { PttManager.talkElapsedMs.value >= 2000 }
        peer.send("talk_start")
        // Past the limit, the peer's talk_start cuts in: transmitting stops and Dewi is recorded
        // as the barger under id 4.
        waitUntil { !PttManager.transmitActive.value && PttManager.bargerNames.value[4] == "Dewi" }
    }
}
