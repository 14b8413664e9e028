/*
 * Shows a direct chat with one peer. It loads history through PttManager.dmApiCall, renders each
 * message as a plain TextView, and sends text or recorded voice notes. onCreate builds the layout
 * in code, restores the saved draft, and launches collectors on PttManager flows. Those collectors
 * update the public state fields and call back into applyBanner, updateSubtitle and the adapter.
 * Presence is re-read from a combined flow. openPeerId marks this chat as on screen from onResume
 * to onPause. onPause also saves the draft and stops typing and recording.
 */
package id.landefen.free

import android.content.ClipData
import android.content.ClipboardManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import id.landefen.free.data.PttManager
import id.landefen.free.data.UserDataStore
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.json.JSONObject

/** A direct chat with one peer, given by the extra EXTRA_PEER_ID. */
class DirectChatActivity : AppCompatActivity() {
    /**
     * mine is true whenever from_id differs from the peer. The reply fields copy the quoted
     * message's text, sender name and type. read is shown only on mine.
     */
    data class Msg(
        val id: Long,
        val mine: Boolean,
        val body: String,
        val createdAt: String,
        val type: String = "text",
        val mediaUrl: String? = null,
        val mediaMime: String? = null,
        val mediaDurationMs: Long = 0,
        val mediaId: String? = null,
        val replyToId: Long? = null,
        val replyToBody: String? = null,
        val replyToSenderName: String? = null,
        val replyToType: String? = null,
        val read: Boolean = false,
    )

    /** The messages shown, oldest first. */
    inner class MsgAdapter {
        val items = mutableListOf<Msg>()
        /**
         * Each add rebuilds every row through render, so the cost grows with the length of the
         * history.
         */
        fun add(msg: Msg) { items += msg; render() }
        /**
         * Checks whether a message id is already listed, using a linear scan over items.
         */
        fun hasMessageId(id: Long) = items.any { it.id == id }
        /**
         * Marks every own message as read in one pass, then redraws once.
         */
        fun markAllMineRead() { items.replaceAll { if (it.mine) it.copy(read = true) else it }; render() }
    }

    val adapter = MsgAdapter()
    lateinit var store: UserDataStore
    /**
     * Stays 0 when the intent has no EXTRA_PEER_ID.
     */
    var peerId = 0
    var myChannel = 0
    var peerChannel = 0
    var peerOnline = false
    var sameChannel = false
    var peerTyping = false
    var peerTypingTimeoutJob: Job? = null
    var radioConnected = false
    /**
     * dmEntitled and canSendDm start true, so sending is allowed until loadHistory reports
     * otherwise.
     */
    var dmEntitled = true
    var dmPermissionDenied = false
    var canSendDm = true
    var areFriends = false
    var friendshipConfirmed = false
    var outgoingRequestPending = false
    var draftSaveJob: Job? = null
    var draftStateGeneration = 0
    var lastDraftText = ""
    var restoringDraft = false
    var suppressNextBlankDraftWrite = false
    private lateinit var subtitle: TextView
    private lateinit var banner: TextView
    private lateinit var scroll: ScrollView
    lateinit var list: LinearLayout
    lateinit var replyBar: TextView
    lateinit var composer: EditText
    lateinit var sendButton: Button
    var replyTo: Msg? = null
    private var localTyping = false
    private var localTypingJob: Job? = null
    var recorder: MediaRecorder? = null
    private var recordFile: File? = null
    private var recordStartedAt = 0L
    var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // PttManager must be initialized before its store is read.
        PttManager.init(this)
        store = PttManager.store
        peerId = intent.getIntExtra(EXTRA_PEER_ID, 0)
        subtitle = TextView(this)
        banner = TextView(this).apply { setBackgroundColor(0xFFFFE0B2.toInt()); visibility = View.GONE }
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll = ScrollView(this).apply { addView(list) }
        replyBar = TextView(this).apply {
            visibility = View.GONE
            setOnClickListener { replyTo = null; visibility = View.GONE }
        }
        composer = EditText(this).apply { hint = "Tulis pesan" }
        sendButton = Button(this).apply { setOnClickListener { onSend() } }
        val bar = LinearLayout(this).apply {
            addView(composer, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(sendButton)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(subtitle)
            addView(banner)
            addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(replyBar)
            addView(bar)
        })
        // The watcher is attached before the draft is restored by setText below. restoringDraft is
        // true only around that call, so the restore can be told apart from typing.
        composer.addTextChangedListener(DraftTextWatcher(this))
        val draft = store.getDmDraft(peerId)
        lastDraftText = draft
        // Restoring an empty draft is no edit, so its blank change must not count as one.
        suppressNextBlankDraftWrite = draft.isBlank()
        restoringDraft = true
        composer.setText(draft)
        restoringDraft = false
        updateSubtitle()
        val activity = this
        with(lifecycleScope) {
            launch { PttManager.dmIncoming.collect(IncomingDmCollector(activity)) }
            launch { PttManager.dmRead.collect(DmReadCollector(activity)) }
            launch { PttManager.dmTyping.collect(TypingEventCollector(activity)) }
            launch { PttManager.friendEvents.collect(FriendEventCollector(activity)) }
            launch { PttManager.dmRequestAccepted.collect(DmRequestAcceptedCollector(activity)) }
            launch { PttManager.deniedUserPermissions.collect(DmPermissionCollector(activity)) }
            launch { PttManager.connState.collect(ConnectionStateCollector(activity)) }
            // The peer's presence is read again when the channel or its members change, and every few seconds while shown.
            val ticks = flow {
                emit(Unit)
                while (true) { delay(5_000); if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) emit(Unit) }
            }
            // combine emits once all three inputs have emitted, and again whenever any of them
            // changes. onEach waits for loadPresence, so ChannelCollector sees updated peerOnline
            // and peerChannel.
            launch { combine(PttManager.channel, PttManager.members, ticks) { c, _, _ -> c }.onEach { loadPresence() }.collect(ChannelCollector(activity)) }
        }
        loadHistory()
    }

    override fun onResume() {
        super.onResume()
        openPeerId = peerId
    }

    override fun onPause() {
        super.onPause()
        openPeerId = 0
        // Leaving keeps what the composer holds, even within the draft watcher's delay.
        val text = composer.text.toString().trim()
        // The text is written only when it differs from the last one written. A pending delayed
        // save is cancelled so it cannot write older text after this one. Blank text clears the
        // draft instead.
        if (text != lastDraftText) {
            draftSaveJob?.cancel()
            lastDraftText = text
            DmDraftPersistenceQueue.submit { if (text.isNotBlank()) store.saveDmDraft(peerId, text) else store.clearDmDraft(peerId) }
        }
        stopLocalTyping()
        // A recording in progress is thrown away when the chat is left.
        cancelVoiceRecording("Rekaman dibatalkan.")
    }

    override fun onDestroy() {
        player?.release()
        super.onDestroy()
    }

    private suspend fun loadPresence() {
        // Any non-success result returns early and leaves the previous presence values in place.
        val presence = (PttManager.dmApiCall { requestDmPresence(it) } as? ApiResult.Success)?.data ?: return
        peerOnline = presence.optBoolean("online")
        // Missing keys read as false and 0.
        peerChannel = presence.optInt("channel")
    }

    /**
     * str returns null for an absent key or a JSON null, where optString would give an empty
     * string. A missing from_id reads as 0, which differs from any nonzero peerId, so the message
     * counts as mine. A reply_to_id of 0 or less becomes null.
     */
    private fun msg(o: JSONObject): Msg {
        fun str(key: String) = if (o.has(key) && !o.isNull(key)) o.getString(key) else null
        return Msg(
            o.getLong("id"), o.optInt("from_id") != peerId, o.optString("body"), o.optString("created_at"),
            normalizedMessageType(o.optString("type")), str("media_url"), str("media_mime"), o.optLong("media_duration_ms"),
            str("media_id"), o.optLong("reply_to_id").takeIf { it > 0 }, str("reply_to_body"), str("reply_to_sender_name"),
            str("reply_to_type"), o.optBoolean("read"),
        )
    }

    /**
     * The duration is shown in whole seconds through integer division. For example, 12500 ms shows
     * as 12.
     */
    private fun preview(m: Msg) = if (m.type == "voice") "Pesan suara ${m.mediaDurationMs / 1000} dtk" else m.body

    /**
     * Clears the list and rebuilds every row. Own rows align to the end and get one tick, or two
     * once read. A long press opens the actions, and a tap plays a voice message.
     */
    private fun render() {
        list.removeAllViews()
        adapter.items.forEach { m ->
            list.addView(TextView(this).apply {
                text = buildString {
                    if (m.replyToId != null) {
                        append("↪ ${m.replyToSenderName}: ${if (m.replyToType == "voice") "Pesan suara" else m.replyToBody}\n")
                    }
                    append(if (m.type == "voice") "▶ ${preview(m)}" else m.body)
                    if (m.mine) append(if (m.read) "  ✓✓" else "  ✓")
                }
                gravity = if (m.mine) Gravity.END else Gravity.START
                setOnLongClickListener { showActions(m); true }
                if (m.type == "voice") setOnClickListener { play(m) }
            })
        }
    }

    /**
     * Reply and copy are offered for every message. Delete is added only for own messages, behind
     * a confirmation. A successful delete removes the message locally and redraws.
     */
    private fun showActions(m: Msg) {
        val actions = mutableListOf(
            DmDialogUi.Action("Balas", iconRes = R.drawable.ic_dm_reply) {
                replyTo = m
                replyBar.text = "Membalas: ${preview(m)}  ✕"
                replyBar.visibility = View.VISIBLE
            },
            DmDialogUi.Action("Salin", iconRes = R.drawable.ic_dm_copy) {
                getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("pesan", m.body))
                toast("Pesan disalin")
            },
        )
        if (m.mine) actions += DmDialogUi.Action("Hapus", iconRes = R.drawable.ic_dm_delete, destructive = true) {
            DmDialogUi.showConfirm(this, R.drawable.ic_dm_delete, "Hapus pesan?", "Pesan ini dihapus untuk kalian berdua.", "Hapus", destructive = true) {
                lifecycleScope.launch {
                    when (val r = PttManager.dmApiCall { RakomApi.deleteDm(it, m.id) }) {
                        is ApiResult.Success -> { adapter.items.removeAll { it.id == m.id }; render() }
                        is ApiResult.Error -> toast(r.message)
                    }
                }
            }
        }
        DmDialogUi.showActionSheet(this, "Pesan", preview(m), actions)
    }

    private fun onSend() {
        val text = composer.text.toString().trim()
        // Order matters. While a recording runs, a tap sends it even if text was typed. Otherwise
        // non-empty trimmed text is sent. An empty composer starts a recording.
        when {
            recorder != null -> finishVoiceRecording()
            text.isNotEmpty() -> send(JSONObject().put("body", text))
            else -> startVoiceRecording()
        }
    }

    private fun send(payload: JSONObject) {
        // The reply id is added to the payload before the request is launched.
        replyTo?.let { payload.put("reply_to_id", it.id) }
        lifecycleScope.launch {
            when (val r = PttManager.dmApiCall { RakomApi.sendDm(it, peerId, payload) }) {
                is ApiResult.Success -> {
                    // The composer is cleared only for text payloads, so sending a voice note
                    // keeps any typed text.
                    if (payload.has("body")) composer.setText("")
                    replyTo = null
                    replyBar.visibility = View.GONE
                    adapter.add(msg(r.data.getJSONObject("message")))
                    scrollToLastMessage()
                    // The server can report that the message went out as a request. applyBanner
                    // then disables sending until it is accepted.
                    if (r.data.optBoolean("request_pending")) {
                        outgoingRequestPending = true
                        applyBanner()
                    }
                }
                is ApiResult.Error -> toast(r.message)
            }
        }
    }

    /** The radio is on, so the microphone permission is granted. */
    private fun startVoiceRecording() {
        // The same cache file is used each time, so each recording overwrites the previous one.
        val file = File(cacheDir, "dm_voice.m4a")
        @Suppress("DEPRECATION")
        recorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()).apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.path)
            prepare()
            start()
        }
        recordFile = file
        recordStartedAt = System.currentTimeMillis()
        updateSendButtonMode()
    }

    private fun stopRecorder() {
        // runCatching ignores a failing stop, so release and the reset to null still happen.
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
        updateSendButtonMode()
    }

    private fun finishVoiceRecording() {
        val file = recordFile ?: return
        // The duration runs from the start of the recording to this tap. For example, starting at
        // 1000 ms and tapping at 8500 ms gives 7500.
        val duration = System.currentTimeMillis() - recordStartedAt
        stopRecorder()
        // The whole file is read into memory and sent as one Base64 string without line breaks
        // inside the JSON. A missing file sends an empty string.
        val bytes = if (file.exists()) file.readBytes() else ByteArray(0)
        file.delete()
        send(
            JSONObject().put("type", "voice").put("media_base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("media_mime", "audio/mp4").put("media_duration_ms", duration)
        )
    }

    private fun play(m: Msg) {
        // Any previous player is released first, so only one message plays at a time.
        player?.release()
        player = MediaPlayer().apply {
            setDataSource(m.mediaUrl)
            // Playback starts only once the asynchronous prepare has finished.
            setOnPreparedListener { it.start() }
            prepareAsync()
        }
    }

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /**
     * The match ignores case, and every other value becomes "text".
     */
    fun normalizedMessageType(type: String): String = if (type.lowercase() == "voice") "voice" else "text"

    fun updateSubtitle() {
        // Typing takes precedence over presence. An online peer is then described as either in the
        // same channel or in peerChannel.
        subtitle.text = when {
            peerTyping -> "mengetik…"
            !peerOnline -> "offline"
            sameChannel -> "online · channel yang sama"
            else -> "online · channel $peerChannel"
        }
    }

    /** Tells why sending is off; a non-friend's first message goes out as a message request. */
    fun applyBanner() {
        // The first matching reason wins. For example, with the radio off and a request pending,
        // only the radio message is shown.
        val reason = when {
            !dmEntitled -> "Akun Anda belum dapat mengirim pesan langsung."
            dmPermissionDenied -> "Anda tidak diizinkan mengirim pesan langsung."
            !radioConnected -> "Radio mati. Nyalakan radio untuk mengirim pesan."
            outgoingRequestPending -> "Permintaan pesan terkirim. Tunggu sampai diterima."
            friendshipConfirmed && !areFriends -> "Kalian belum berteman. Pesan pertama dikirim sebagai permintaan pesan."
            else -> null
        }
        banner.text = reason
        banner.visibility = if (reason == null) View.GONE else View.VISIBLE
        // Whether sending is enabled is computed separately from the banner. The non-friend notice
        // leaves sending enabled, while a pending request disables it.
        sendButton.isEnabled = canSendDm && radioConnected && !outgoingRequestPending
    }

    fun loadHistory() {
        lifecycleScope.launch {
            when (val r = PttManager.dmApiCall { RakomApi.dmMessages(it, peerId) }) {
                is ApiResult.Success -> {
                    val items = r.data.getJSONArray("items")
                    // A successful load replaces every listed message with the server's history.
                    adapter.items.clear()
                    (0 until items.length()).forEach { adapter.items += msg(items.getJSONObject(it)) }
                    render()
                    // Setting this flag lets applyBanner show the non-friend notice, which stays
                    // hidden until the history has answered.
                    friendshipConfirmed = true
                    areFriends = r.data.optString("friendship") == "FRIENDS"
                    outgoingRequestPending = r.data.optBoolean("request_pending")
                    dmEntitled = r.data.optBoolean("dm_entitled", true)
                    canSendDm = dmEntitled && !dmPermissionDenied
                    applyBanner()
                    scrollToLastMessage()
                    markRead()
                }
                is ApiResult.Error -> toast(r.message)
            }
        }
    }

    fun markRead() {
        // The result is not checked.
        lifecycleScope.launch { PttManager.dmApiCall { RakomApi.markDmRead(it, peerId) } }
    }

    fun scrollToLastMessage() {
        // post waits for the next layout pass, so newly added rows count when scrolling to the
        // bottom.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    /** With an empty composer the send button records a voice note. */
    fun updateSendButtonMode() {
        sendButton.text = when {
            recorder != null -> "Kirim rekaman"
            composer.text.isBlank() -> "Rekam"
            else -> "Kirim"
        }
    }

    /** The peer sees typing from the first key until the composer is blank or idle for 4 seconds. */
    fun handleComposerTyping(text: String) {
        // Each change cancels the idle timer. Blank text or a disconnected radio stops typing at
        // once.
        localTypingJob?.cancel()
        if (text.isBlank() || !radioConnected) return stopLocalTyping()
        // "typing true" is sent only on the change from idle, not on every key press.
        if (!localTyping) PttManager.send("dm_typing", "to" to peerId, "typing" to true)
        localTyping = true
        localTypingJob = lifecycleScope.launch {
            delay(4_000)
            stopLocalTyping()
        }
    }

    fun stopLocalTyping() {
        // "typing false" is sent only if "typing true" was sent before.
        if (localTyping) PttManager.send("dm_typing", "to" to peerId, "typing" to false)
        localTyping = false
    }

    fun cancelVoiceRecording(reason: String) {
        // Does nothing when no recording runs. Otherwise it stops the recorder, deletes the file
        // and shows the reason.
        if (recorder == null) return
        stopRecorder()
        recordFile?.delete()
        toast(reason)
    }

    companion object {
        const val EXTRA_PEER_ID = "peer_id"
        /** The peer whose chat is on screen (0: none); its messages need no notification. */
        var openPeerId = 0
    }
}
