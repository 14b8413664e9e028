/*
 * Runs the radio session over a single OkHttp WebSocket. connect sets wanted and opens the socket.
 * The listener turns JSON messages into flow updates and binary messages into speaker audio. A
 * lost socket is reopened every 2 s while wanted holds, and callbacks from any socket other than
 * the current one are dropped through current(). A talk starts locally before the server's granted
 * message starts its clock, while refused or someone else speaking ends it. init must run before
 * store or the audio helpers are used.
 */
package id.landefen.free.data

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import id.landefen.free.BuildConfig
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi
import id.landefen.free.net.TlsCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/** The radio engine: one session per process, its state as flows for every screen. */
object PttManager {
    /**
     * Set by init. It is lateinit, so reading it before init throws.
     */
    lateinit var store: UserDataStore
        private set

    fun init(context: Context) {
        store = UserDataStore(context)
        // One floating panel for the application, kept for its lifetime (Robolectric makes an application per test).
        app = context.applicationContext
        // An identity check: a different application context closes the old panel and makes a new
        // one, while the same context keeps the existing panel.
        if (floatingPtt?.first !== app) {
            floatingPtt?.second?.close()
            floatingPtt = app to FloatingPttController(app, MainScope())
        }
    }

    private var floatingPtt: Pair<Context, FloatingPttController>? = null
    private lateinit var app: Context

    /**
     * Written from the data package, for example reset to false on login. Screens read it as
     * authExpired.
     */
    internal val _authExpired = MutableStateFlow(false)
    val authExpired get() = _authExpired

    val connState = MutableStateFlow(PttConnectionState.OFFLINE)
    val serverStatus = MutableStateFlow("Radio mati")
    val micStatus = MutableStateFlow("")
    val speakerStatus = MutableStateFlow("")
    val hwInfo = MutableStateFlow("")
    val deviceList = MutableStateFlow<List<String>>(emptyList())
    /**
     * When no collector is active, tryEmit drops the event. When a collector is slow, up to 32
     * events wait, and once those are full tryEmit returns false and the new event is lost. The
     * same holds for the DM flows below.
     */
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
    /**
     * Counts the pokes received during this process.
     */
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
     * Runs an API call with the stored access token. An expired token (any 401) is refreshed once and
     * the call retried; a session that cannot be refreshed any more is ended.
     */
    suspend fun <T> dmApiCall(call: suspend (String) -> ApiResult<T>): ApiResult<T> {
        // The first try uses the stored token as it is, or an empty string when none is stored.
        val first = call(store.getAccessToken().orEmpty())
        // Any other result, whether success or a non-auth error, is returned unchanged.
        if (first !is ApiResult.Error || !(first.isAuthExpired || first.statusCode == 401)) return first
        // On a background thread, so the refresh lock is let go even if the caller's screen never resumes.
        return when (val outcome = withContext(Dispatchers.IO) { SessionRefreshCoordinator.refresh(store) }) {
            // The call is retried once with the new token. A second 401 is returned as it is and
            // does not trigger another refresh.
            SessionRefreshCoordinator.Outcome.Success -> call(store.getAccessToken().orEmpty())
            is SessionRefreshCoordinator.Outcome.Permanent -> {
                expireAuthSession()
                ApiResult.Error(outcome.message, isAuthExpired = true, code = outcome.code)
            }
            is SessionRefreshCoordinator.Outcome.Transient -> ApiResult.Error(outcome.message)
        }
    }

    private val client = TlsCompat.apply(OkHttpClient.Builder()).build()
    /**
     * Uses a SupervisorJob, so a failing ping loop, reconnect or VOX watcher does not cancel the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var socket: WebSocket? = null
    /** Power is on: a lost connection is opened again until disconnect. */
    @Volatile private var wanted = false
    private var voxJob: Job? = null

    fun connect(context: Context) {
        // A second connect while powered on returns here, so no second socket or VOX watcher
        // starts.
        if (wanted) return
        wanted = true
        isManualDisconnect.value = false
        // Lists the names of both input and output devices, with duplicate names removed.
        deviceList.value = (devices(true) + devices(false)).map { it.productName.toString() }.distinct()
        showDevices()
        hwInfo.value = "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}"
        open()
        // VOX listens to the microphone while the power is on.
        voxJob = scope.launch { store.flow("vox_enabled", false).collect { PttAudio.startCapture() } }
    }

    /** The microphone and speaker picked on the main screen, kept while the app runs; null is the default. */
    @Volatile var mic: AudioDeviceInfo? = null
        private set
    @Volatile var speaker: AudioDeviceInfo? = null
        private set

    /** A name that is no device of that direction leaves the default. */
    fun pickDevice(name: String, input: Boolean) {
        val device = devices(input).firstOrNull { it.productName.toString() == name }
        if (input) mic = device else speaker = device
        showDevices()
    }

    private fun devices(input: Boolean) =
        app.getSystemService(AudioManager::class.java).getDevices(if (input) AudioManager.GET_DEVICES_INPUTS else AudioManager.GET_DEVICES_OUTPUTS)

    private fun showDevices() {
        // Shows the picked device, otherwise the first one the system lists, otherwise bawaan.
        micStatus.value = "Mikrofon: ${(mic ?: devices(true).firstOrNull())?.productName ?: "bawaan"}"
        speakerStatus.value = "Speaker: ${(speaker ?: devices(false).firstOrNull())?.productName ?: "bawaan"}"
    }

    /** The phone's network for the radio server's member list: "wifi", "cellular" or "". */
    private fun network(): String {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // With no active network or no capabilities, the result is empty.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return ""
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> ""
        }
    }

    /** The battery level in percent, -1 when unknown. */
    private fun battery() =
        app.getSystemService(BatteryManager::class.java).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).takeIf { it in 0..100 } ?: -1

    fun disconnect() {
        // wanted goes false and socket goes null, so callbacks from the closing socket fail
        // current() and no reconnect is scheduled.
        wanted = false
        voxJob?.cancel()
        socket?.close(1000, null)
        socket = null
        left()
        connState.value = PttConnectionState.OFFLINE
        serverStatus.value = "Radio mati"
    }

    /** Sends one radio message; dropped while offline. */
    fun send(type: String, vararg fields: Pair<String, Any>) {
        socket?.send(JSONObject(mapOf("type" to type, *fields)).toString())
    }

    fun join(number: Int) {
        // Clears the manual flag so that the next onOpen rejoins the last channel.
        isManualDisconnect.value = false
        send("join", "channel" to number)
    }

    fun leave() {
        if (connState.value != PttConnectionState.CONNECTED) return
        // Set so that the next onOpen after a reconnect does not rejoin automatically.
        isManualDisconnect.value = true
        send("leave")
    }

    /** Under the lock that open() holds, so a socket answering before newWebSocket returns is still the current one. */
    private fun current(webSocket: WebSocket) = synchronized(this) { webSocket === socket }

    @Synchronized private fun open() {
        // Runs under the object's lock, which current() also takes, so early callbacks wait until
        // socket holds the new WebSocket.
        connState.value = PttConnectionState.CONNECTING
        serverStatus.value = "Menghubungkan…"
        // The token is sent as a query parameter, with an empty value when none is stored.
        val url = "${BuildConfig.PLATFORM_WS_URL}?token=${store.getWsToken().orEmpty()}&app_version=${BuildConfig.VERSION_NAME}"
        socket = client.newWebSocket(Request.Builder().url(url).build(), listener)
    }

    /**
     * Clears the channel view and ends any own talk. channelsList, channelHistory and the stored
     * last channel are kept.
     */
    private fun left() {
        latencyMs.value = 0
        channel.value = 0
        channelTitle.value = ""
        members.value = emptyList()
        activeSpeaker.value = 0
        talkEnded()
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!current(webSocket)) return
            connState.value = PttConnectionState.CONNECTED
            serverStatus.value = "Terhubung ke server"
            if (store.get("connect_tone_enabled", true)) PttAudio.tone(ToneGenerator.TONE_SUP_CONFIRM, "start_tone_volume")
            send("list")
            // Rejoins the stored last_channel, 0 if none is saved, unless the user left by hand.
            if (!isManualDisconnect.value) send("join", "channel" to store.get(LAST_CHANNEL, 0))
            scope.launch {
                // The loop ends once this socket is replaced or cleared. Every 5 s it sends the
                // send time in nanoseconds, which comes back in pong, along with the last latency,
                // the network and the battery.
                while (webSocket === socket) {
                    send("ping", "t" to System.nanoTime(), "latency" to latencyMs.value, "network" to network(), "battery" to battery())
                    delay(5000)
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (current(webSocket)) handle(JSONObject(text))
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Server audio is dropped while muted or when it comes from a stale socket.
            if (current(webSocket) && !muted.value) PttAudio.play(bytes.toByteArray())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the peer's close and then handles it like a failure, so a close by the
            // server also leads to a reconnect.
            webSocket.close(1000, null)
            lost(webSocket, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(webSocket, response)
    }

    /**
     * Only the current socket counts. A 401 handshake answer stops reconnecting and shows the
     * server's error text, or a fixed text when the body cannot be read. Any other loss announces
     * a reconnect.
     */
    private fun lost(webSocket: WebSocket, response: Response?) {
        if (!current(webSocket)) return
        socket = null
        left()
        if (response?.code == 401) {
            wanted = false
            connState.value = PttConnectionState.OFFLINE
            serverStatus.value = runCatching { JSONObject(response.body!!.string()).getString("error") }.getOrDefault("Token radio ditolak.")
            return
        }
        connState.value = PttConnectionState.CONNECTING
        serverStatus.value = "Koneksi terputus, menyambung ulang…"
        events.tryEmit("Koneksi radio terputus")
        scope.launch {
            delay(2000)
            // Checked again after the delay, so a disconnect or a newer open in the meantime skips
            // this try. A failing open comes back through lost, so retries keep coming every 2 s.
            if (wanted && socket == null) open()
        }
    }

    private fun JSONArray?.objects() = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    private fun channelInfo(o: JSONObject) =
        ChannelInfo(o.optInt("number"), o.optString("name"), o.optString("tab", "umum"), o.optString("logo"), o.optInt("count"))

    private fun handle(m: JSONObject) {
        when (m.optString("type")) {
            "hello" -> selfUserId.value = m.optInt("user_id")
            "channels" -> channelsList.value = m.optJSONArray("channels").objects().map(::channelInfo)
            "channel" -> {
                val info = channelInfo(m)
                channel.value = info.number
                channelTitle.value = info.name
                channelBargeProtected.value = m.optBoolean("barge_protected")
                channelTalkLimitMs.value = m.optLong("talk_limit_ms")
                members.value = m.optJSONArray("members").objects().map {
                    ChannelMember(
                        it.optInt("id"), it.optString("name"), it.optString("avatar"), it.optString("role", "user"),
                        it.optInt("latency"), it.optString("route"), it.optString("network"), it.optInt("battery", -1),
                        it.optString("app_version"),
                    )
                }
                serverStatus.value = if (info.number > 0) "Terhubung · ${info.name}" else "Terhubung · di luar channel"
                if (info.number > 0) {
                    store.put(LAST_CHANNEL, info.number)
                    // The most recent channel comes first, with no repeated numbers and at most 10
                    // entries. For example, joining 5 with history [3, 5, 7] gives [5, 3, 7].
                    channelHistory.value = (listOf(info) + channelHistory.value.filter { it.number != info.number }).take(10)
                }
            }
            "pong" -> latencyMs.value = ((System.nanoTime() - m.optLong("t")) / 1_000_000).toInt().coerceAtLeast(1)
            "event", "error" -> events.tryEmit(m.optString("text"))
            "poke" -> {
                pokes.value += 1
                events.tryEmit("${m.optString("name")} mencolek kamu")
            }
            "dm" -> m.getJSONObject("message").let { o ->
                fun str(key: String) = if (o.has(key) && !o.isNull(key)) o.getString(key) else null
                dmIncoming.tryEmit(DmIncoming(
                    o.optLong("id"), o.optInt("from_id"), o.optString("body"), o.optString("created_at"), o.optString("type"),
                    str("media_url"), str("media_mime"), o.optLong("media_duration_ms"), str("media_id"),
                    o.optLong("reply_to_id").takeIf { it > 0 }, str("reply_to_body"), str("reply_to_sender_name"), str("reply_to_type"),
                ))
            }
            "dm_read" -> dmRead.tryEmit(DmReadEvent(m.optInt("by")))
            "dm_typing" -> dmTyping.tryEmit(DmTypingEvent(m.optInt("from"), m.optBoolean("typing")))
            "friend" -> friendEvents.tryEmit(FriendEvent(m.optInt("peer_id"), m.optString("status")))
            "dm_request_accepted" -> dmRequestAccepted.tryEmit(DmRequestAcceptedEvent(m.optInt("by")))
            "permissions" -> {
                selfSilenced.value = m.optBoolean("silenced")
                val denied = m.optJSONArray("denied") ?: JSONArray()
                deniedUserPermissions.value = (0 until denied.length()).map(denied::getString).toSet()
                // Losing the right to talk while transmitting ends the talk at once.
                if (talkRefusal() != null) releaseTalk()
            }
            "granted" -> if (transmitActive.value) {
                grantedAt = System.currentTimeMillis()
                PttAudio.tone(ToneGenerator.TONE_PROP_BEEP2, "start_tone_volume")
            }
            "refused" -> {
                // Ends the talk without sending talk_stop and without the end tone that
                // releaseTalk plays.
                talkEnded()
                events.tryEmit(m.optString("text"))
            }
            "barge" -> {
                bargers.value = bargers.value + m.optInt("user_id")
                bargerNames.value = bargerNames.value + (m.optInt("user_id") to m.optString("name"))
            }
            "speaker" -> speaker(m.optInt("channel"), m.optInt("user_id"), m.optString("name"))
        }
    }

    /**
     * id 0 means the channel went silent: bargers are cleared, and if the previous speaker was
     * someone else the remote end tone plays. A non-zero id moves to the front of that channel's
     * last speakers, which are kept to 10 with no repeats.
     */
    private fun speaker(number: Int, id: Int, name: String) {
        val previous = activeSpeaker.value
        activeSpeaker.value = id
        if (id == 0) {
            bargers.value = emptyList()
            bargerNames.value = emptyMap()
            if (previous != 0 && previous != selfUserId.value) PttAudio.tone(ToneGenerator.TONE_PROP_PROMPT, "remote_end_tone_volume")
            return
        }
        lastSpeakers.value += number to (listOf(SpeakerEntry(id, name)) + lastSpeakers.value[number].orEmpty().filter { it.userId != id }).take(10)
        // The server's echo of the own talk stops here, with no tone and no end of the talk.
        if (id == selfUserId.value) return
        // Someone cut into the own talk.
        if (grantedAt > 0) talkEnded()
        // Plays when someone else starts talking, at the remote end tone's volume.
        if (store.get("ptt_intro_enabled", true)) PttAudio.tone(ToneGenerator.TONE_PROP_BEEP, "remote_end_tone_volume")
    }

    private const val LAST_CHANNEL = "last_channel"

    suspend fun friendshipStatus(userId: Int): ApiResult<String> = dmApiCall { RakomApi.friendshipStatus(it, userId) }

    /** When the own talk was granted; 0 while not talking or still waiting for the grant. */
    @Volatile private var grantedAt = 0L

    /** Why a talk cannot start now, or null when it may (the server still has to grant it). */
    fun talkRefusal() = when {
        // The rules are checked in this order, and the first failing one gives the message. For
        // example, offline and muted together show only the offline text.
        connState.value != PttConnectionState.CONNECTED -> "Radio belum terhubung."
        selfSilenced.value -> "Anda sedang dibisukan."
        muted.value -> "Speaker dimatikan, nyalakan dulu untuk bicara."
        "talk" in deniedUserPermissions.value -> "Anda tidak diizinkan bicara."
        else -> null
    }

    /** Starts a talk at once; the server's refusal ends it again. */
    fun pressTalk() {
        // transmitActive turns on before the server grants the talk. grantedAt stays 0 until the
        // grant arrives, so no elapsed time is counted before it.
        if (transmitActive.value) return
        talkRefusal()?.let { events.tryEmit(it); return }
        transmitActive.value = true
        send("talk_start")
        PttAudio.startCapture()
    }

    fun releaseTalk() {
        if (!transmitActive.value) return
        send("talk_stop")
        // The talk is ended locally right after talk_stop, without waiting for an answer.
        talkEnded()
        PttAudio.tone(ToneGenerator.TONE_PROP_ACK, "me_end_tone_volume")
    }

    private fun talkEnded() {
        transmitActive.value = false
        grantedAt = 0
        talkElapsedMs.value = 0
    }

    /** One microphone frame of the own talk. */
    internal fun sendFrame(pcm: ByteArray) {
        // Time is counted only from the grant onward, but frames sent before the grant still go
        // out.
        if (grantedAt > 0) talkElapsedMs.value = System.currentTimeMillis() - grantedAt
        socket?.send(pcm.toByteString())
    }
}
