package id.landefen.free.data

import android.content.Context
import id.landefen.free.net.ApiResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/** The radio engine: one session per process, its state as flows for every screen. */
object PttManager {
    lateinit var store: UserDataStore
        private set

    fun init(context: Context) {
        store = UserDataStore(context)
    }

    internal val _authExpired = MutableStateFlow(false)
    val authExpired get() = _authExpired

    val connState = MutableStateFlow(PttConnectionState.OFFLINE)
    val serverStatus = MutableStateFlow("Radio mati")
    val micStatus = MutableStateFlow("")
    val speakerStatus = MutableStateFlow("")
    val hwInfo = MutableStateFlow("")
    val deviceList = MutableStateFlow<List<String>>(emptyList())
    val events = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val latencyMs = MutableStateFlow(0)
    val isManualDisconnect = MutableStateFlow(false)
    val selfUserId = MutableStateFlow(0)
    val channel = MutableStateFlow(0)
    val channelTitle = MutableStateFlow("")
    val channelsList = MutableStateFlow<List<ChannelInfo>>(emptyList())
    val channelHistory = MutableStateFlow<List<ChannelInfo>>(emptyList())
    val members = MutableStateFlow<List<ChannelMember>>(emptyList())
    val activeSpeaker = MutableStateFlow(0)
    val lastSpeakers = MutableStateFlow<Map<Int, List<SpeakerEntry>>>(emptyMap())
    val bargers = MutableStateFlow<List<Int>>(emptyList())
    val bargerNames = MutableStateFlow<Map<Int, String>>(emptyMap())
    val transmitActive = MutableStateFlow(false)
    val talkElapsedMs = MutableStateFlow(0L)
    val channelBargeProtected = MutableStateFlow(false)
    val channelTalkLimitMs = MutableStateFlow(0L)
    val selfSilenced = MutableStateFlow(false)
    val muted = MutableStateFlow(false)
    val deniedUserPermissions = MutableStateFlow<Set<String>>(emptySet())
    val pokes = MutableStateFlow(0)

    data class DmIncoming(
        val id: Long,
        val peerId: Int,
        val body: String,
        val createdAt: String,
        val messageType: String,
        val mediaUrl: String? = null,
        val mediaMime: String? = null,
        val mediaDurationMs: Long = 0,
        val mediaId: String? = null,
        val replyToId: Long? = null,
        val replyToBody: String? = null,
        val replyToSenderName: String? = null,
        val replyToType: String? = null,
    )
    data class DmReadEvent(val by: Int)
    data class DmTypingEvent(val peerId: Int, val typing: Boolean)
    data class FriendEvent(val peerId: Int, val status: String)
    data class DmRequestAcceptedEvent(val by: Int)

    val dmIncoming = MutableSharedFlow<DmIncoming>(extraBufferCapacity = 32)
    val dmRead = MutableSharedFlow<DmReadEvent>(extraBufferCapacity = 32)
    val dmTyping = MutableSharedFlow<DmTypingEvent>(extraBufferCapacity = 32)
    val friendEvents = MutableSharedFlow<FriendEvent>(extraBufferCapacity = 32)
    val dmRequestAccepted = MutableSharedFlow<DmRequestAcceptedEvent>(extraBufferCapacity = 32)

    /**
     * Runs an API call with the stored access token. An expired token is refreshed once and the
     * call retried; a session that cannot be refreshed any more is ended.
     */
    suspend fun <T> dmApiCall(call: suspend (String) -> ApiResult<T>): ApiResult<T> {
        val first = call(store.getAccessToken().orEmpty())
        if (first !is ApiResult.Error || !first.isAuthExpired) return first
        return when (val outcome = SessionRefreshCoordinator.refresh(store)) {
            SessionRefreshCoordinator.Outcome.Success -> call(store.getAccessToken().orEmpty())
            is SessionRefreshCoordinator.Outcome.Permanent -> {
                expireAuthSession()
                ApiResult.Error(outcome.message, isAuthExpired = true, code = outcome.code)
            }
            is SessionRefreshCoordinator.Outcome.Transient -> ApiResult.Error(outcome.message)
        }
    }

    // TODO(Channel members, friends, requests and the channel blacklist)
    suspend fun friendshipStatus(userId: Int): ApiResult<String> = ApiResult.Error("Belum tersedia.")

    // TODO(Talking: PTT, audio, tones, mute and VOX)
    fun pressTalk() = Unit

    // TODO(Talking: PTT, audio, tones, mute and VOX)
    fun releaseTalk() = Unit
}
