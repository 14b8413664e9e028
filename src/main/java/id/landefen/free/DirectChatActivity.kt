package id.landefen.free

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import id.landefen.free.data.PttManager
import id.landefen.free.data.UserDataStore
import kotlinx.coroutines.Job

/** A direct chat with one peer, given by the extra EXTRA_PEER_ID. */
class DirectChatActivity : AppCompatActivity() {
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
    class MsgAdapter {
        val items = mutableListOf<Msg>()
        fun add(msg: Msg) { items += msg }
        fun hasMessageId(id: Long) = items.any { it.id == id }
        fun markAllMineRead() = items.replaceAll { if (it.mine) it.copy(read = true) else it }
    }

    val adapter = MsgAdapter()
    lateinit var store: UserDataStore
    var peerId = 0
    var myChannel = 0
    var peerChannel = 0
    var peerOnline = false
    var sameChannel = false
    var peerTyping = false
    var peerTypingTimeoutJob: Job? = null
    var radioConnected = false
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PttManager.init(this)
        store = PttManager.store
        peerId = intent.getIntExtra(EXTRA_PEER_ID, 0)
        subtitle = TextView(this)
        setContentView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(subtitle) })
    }

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    fun normalizedMessageType(type: String): String = if (type.lowercase() == "voice") "voice" else "text"

    fun updateSubtitle() {
        subtitle.text = when {
            peerTyping -> "mengetik…"
            !peerOnline -> "offline"
            sameChannel -> "online · channel yang sama"
            else -> "online · channel $peerChannel"
        }
    }

    // TODO(Direct messages)
    fun applyBanner() = Unit
    // TODO(Direct messages)
    fun loadHistory() = Unit
    // TODO(Direct messages)
    fun markRead() = Unit
    // TODO(Direct messages)
    fun scrollToLastMessage() = Unit
    // TODO(Direct messages)
    fun updateSendButtonMode() = Unit
    // TODO(Direct messages)
    fun handleComposerTyping(text: String) = Unit
    // TODO(Direct messages)
    fun stopLocalTyping() = Unit
    // TODO(Direct messages)
    fun cancelVoiceRecording(reason: String) = Unit

    companion object {
        const val EXTRA_PEER_ID = "peer_id"
    }
}
