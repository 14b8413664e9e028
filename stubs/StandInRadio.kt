// Stand-in for the app's backend servers (for tests and local runs), not the real service.
//
// The radio: one WebSocket per device at GET /ws?token=<ws token>&app_version=...
// A refused token gets the plain 401 error reply instead of the upgrade. JSON text frames {"type": ...}:
//   app -> server: list | join {channel; 0 = the default} | leave | ping {t, latency: the app's last measure, network, battery}
//     poke {to: user id}: a friend's nudge, handed to the peer's sockets | talk_start | talk_stop
//   server -> app: hello {user_id} | channels {channels: [channel]} | pong {t, echoed}
//     channel {channel fields, barge_protected, talk_limit_ms, members: [member]}: the receiver's channel, sent on
//       join and leave (number 0: in none) and whenever someone enters or leaves it
//     event {text}: a line for the event log | error {text} | poke {from, name}
//     dm {message} | dm_read {by} | dm_typing {from, typing} | dm_request_accepted {by} | friend {peer_id, status}
//       : direct messages and their events (stubs/StandInDm.kt)
//   app -> server: dm_typing {to, typing}, relayed to that user
//     permissions {silenced, denied: [permission, e.g. "talk"]}: what the account may not do (after hello, on change)
//     granted | refused {text}: the answer to talk_start. Refused when silenced, "talk" denied, in no channel, or while
//       someone else talks in a barge-protected channel for less than its talk limit; otherwise the talker cuts in:
//     barge {user_id, name}: to the channel when a talk cuts into another's (the one cut off sees the new speaker)
//     speaker {channel, user_id, name}: the channel's speaker, user_id 0 when the talk ends
//   Binary frames: 16-bit little-endian PCM, 8 kHz mono, from the granted speaker, relayed to the channel's others.
//   channel: {number, name, tab: umum|regional, logo, count}
//   member: {id, name, avatar, role, latency, route, network, battery, app_version}
package id.landefen.free.stub

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class StandInRadio(private val d: StandInDispatcher) {
    private inner class Channel(val number: Int, val name: String, val tab: String, val logo: String, val roles: JSONObject) {
        var bargeProtected = false
        var talkLimitMs = 0L
        var speaker: Conn? = null
        var since = 0L
    }

    private inner class Conn(val account: Account, val r: Req) : WebSocketListener() {
        var ws: WebSocket? = null
        var channel = 0
        var latency = 0
        var network = ""
        var battery = -1

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(d) {
                ws = webSocket
                conns += this
            }
            send(this, "hello", "user_id" to account.id)
            sendPermissions(this)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(d) { handle(this, JSONObject(text)) }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = synchronized(d) {
            if (channels.firstOrNull { it.number == channel }?.speaker === this) inside(channel).filter { it !== this }.forEach { it.ws?.send(bytes) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(this)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(this)
    }

    private fun handle(c: Conn, m: JSONObject) {
        when (m.optString("type")) {
            "list" -> send(c, "channels", "channels" to JSONArray(channels.map(::info)))
            "join" -> {
                val number = m.optInt("channel").takeIf { it != 0 } ?: channels.first().number
                if (channels.any { it.number == number }) move(c, number) else send(c, "error", "text" to "Channel tidak ditemukan.")
            }
            "leave" -> move(c, 0)
            "dm_typing" -> push(m.optInt("to"), "dm_typing", "from" to c.account.id, "typing" to m.optBoolean("typing"))
            "ping" -> {
                c.latency = m.optInt("latency")
                // A changed network or battery is shown to the channel at once.
                if (c.network != m.optString("network") || c.battery != m.optInt("battery", -1)) {
                    c.network = m.optString("network")
                    c.battery = m.optInt("battery", -1)
                    if (c.channel != 0) inside(c.channel).forEach(::sendChannel)
                }
                send(c, "pong", "t" to m.optLong("t"))
            }
            "poke" -> conns.filter { it.account.id == m.optInt("to") }.forEach { send(it, "poke", "from" to c.account.id, "name" to c.account.name) }
            "talk_start" -> talk(c)
            "talk_stop" -> channels.firstOrNull { it.speaker === c }?.let(::endTalk)
        }
    }

    private val channels = JSONObject(File(StandIn.dir, "seed.json").readText()).getJSONArray("channels").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.map {
            Channel(it.getInt("number"), it.getString("name"), it.getString("tab"), it.optString("logo"), it.optJSONObject("roles") ?: JSONObject())
        }
    }
    private val conns = mutableListOf<Conn>()
    /** Per account id: {silenced, denied}. */
    private val permissions = mutableMapOf<Int, JSONObject>()

    init {
        d.state.resets += {
            conns.onEach { it.ws?.close(1001, null) }.clear()
            roleChanges.clear()
            permissions.clear()
            channels.forEach { it.bargeProtected = false; it.talkLimitMs = 0; it.speaker = null }
        }
    }

    private fun talk(c: Conn) {
        val p = permissions[c.account.id] ?: JSONObject()
        val ch = channels.firstOrNull { it.number == c.channel }
        val current = ch?.speaker?.takeIf { it !== c }
        val refusal = when {
            p.optBoolean("silenced") -> "Anda sedang dibisukan."
            p.optJSONArray("denied")?.toString()?.contains("\"talk\"") == true -> "Anda tidak diizinkan bicara."
            ch == null -> "Masuk channel dulu."
            current != null && ch.bargeProtected && System.currentTimeMillis() - ch.since < ch.talkLimitMs ->
                "${current.account.name} sedang bicara."
            else -> null
        }
        if (refusal != null || ch == null) return send(c, "refused", "text" to refusal.orEmpty())
        if (current != null) inside(ch.number).forEach { send(it, "barge", "user_id" to c.account.id, "name" to c.account.name) }
        ch.speaker = c
        ch.since = System.currentTimeMillis()
        send(c, "granted")
        inside(ch.number).forEach { send(it, "speaker", "channel" to ch.number, "user_id" to c.account.id, "name" to c.account.name) }
    }

    private fun endTalk(ch: Channel) {
        ch.speaker = null
        inside(ch.number).forEach { send(it, "speaker", "channel" to ch.number, "user_id" to 0, "name" to "") }
    }

    private fun sendPermissions(c: Conn) {
        val p = permissions[c.account.id] ?: JSONObject()
        send(c, "permissions", "silenced" to p.optBoolean("silenced"), "denied" to (p.optJSONArray("denied") ?: JSONArray()))
    }

    fun route(r: Req): MockResponse? = when ("${r.method} ${r.path}") {
        "GET /ws" -> {
            val token = r.query("token").orEmpty()
            val s = d.state.sessions.values.firstOrNull { token.isNotEmpty() && it.ws == token } ?: reject(401, "SESSION_INVALID")
            MockResponse().withWebSocketUpgrade(Conn(d.state.accounts.getValue(d.live(s).accountId), r))
        }
        // Drops the account's sockets as a lost network would.
        "POST /__stub/radio-drop" -> {
            val id = d.known(r).id
            d.ok("dropped" to conns.filter { it.account.id == id }.onEach { gone(it); it.ws?.close(1001, null) }.size)
        }
        // {number, barge_protected, talk_limit_ms}
        "POST /__stub/radio-channel" -> {
            val ch = channels.firstOrNull { it.number == r.body.optInt("number") } ?: reject(404, "CHANNEL_NOT_FOUND")
            ch.bargeProtected = r.body.optBoolean("barge_protected")
            ch.talkLimitMs = r.body.optLong("talk_limit_ms")
            inside(ch.number).forEach(::sendChannel)
            d.ok("number" to ch.number)
        }
        // {email, silenced, denied: [permission]}
        "POST /__stub/radio-permissions" -> {
            val id = d.known(r).id
            permissions[id] = JSONObject().put("silenced", r.body.optBoolean("silenced")).put("denied", r.body.optJSONArray("denied") ?: JSONArray())
            conns.filter { it.account.id == id }.forEach(::sendPermissions)
            d.ok("account" to id)
        }
        else -> null
    }

    fun push(userId: Int, type: String, vararg fields: Pair<String, Any>) = conns.filter { it.account.id == userId }.forEach { send(it, type, *fields) }

    /** The user's channel (0: in none), or null while offline. */
    fun channelOf(userId: Int) = conns.firstOrNull { it.account.id == userId }?.channel

    private fun gone(c: Conn) = synchronized(d) {
        if (conns.remove(c)) move(c, 0, tellSelf = false)
    }

    private fun send(c: Conn, type: String, vararg fields: Pair<String, Any>) {
        c.ws?.send(JSONObject(mapOf("type" to type, *fields)).toString())
    }

    private fun inside(number: Int) = conns.filter { it.channel == number }

    private fun info(ch: Channel) = JSONObject().put("number", ch.number).put("name", ch.name).put("tab", ch.tab)
        .put("logo", ch.logo).put("count", inside(ch.number).distinctBy { it.account.id }.size)

    private fun sendChannel(c: Conn) {
        val ch = channels.firstOrNull { it.number == c.channel }
        val members = if (ch == null) emptyList() else inside(ch.number).distinctBy { it.account.id }.map {
            JSONObject().put("id", it.account.id).put("name", it.account.name).put("avatar", it.account.avatarPath ?: "")
                .put("role", role(ch.number, it.account.id)).put("latency", it.latency).put("route", "direct")
                .put("network", it.network).put("battery", it.battery)
                .put("app_version", it.r.query("app_version") ?: "")
        }
        val fields = if (ch == null) JSONObject().put("number", 0).put("name", "") else info(ch)
            .put("barge_protected", ch.bargeProtected).put("talk_limit_ms", ch.talkLimitMs)
        c.ws?.send(fields.put("type", "channel").put("members", JSONArray(members)).toString())
    }

    /** Moves c to channel `to` (0: none) and tells everyone concerned. */
    private fun move(c: Conn, to: Int, tellSelf: Boolean = true) {
        val from = c.channel
        channels.firstOrNull { it.speaker === c && it.number != to }?.let(::endTalk)
        c.channel = to
        if (from != 0 && from != to) inside(from).forEach {
            sendChannel(it)
            send(it, "event", "text" to "${c.account.name} keluar channel")
        }
        if (tellSelf) sendChannel(c)
        if (to != 0 && to != from) inside(to).filter { it !== c }.forEach {
            sendChannel(it)
            send(it, "event", "text" to "${c.account.name} masuk channel")
        }
        if (tellSelf && to != 0 && to != from) send(c, "event", "text" to "Masuk ${channels.first { it.number == to }.name}")
    }

    /** Role changes made since the last reset, over the seeded roles. */
    private val roleChanges = mutableMapOf<Pair<Int, Int>, String>()

    fun name(number: Int) = channels.firstOrNull { it.number == number }?.name

    fun role(number: Int, id: Int) =
        roleChanges[number to id] ?: channels.firstOrNull { it.number == number }?.roles?.optString("$id", "user") ?: "user"

    /** The channel's members with a role above user: id to role. */
    fun roster(number: Int): Map<Int, String> {
        val seeded = channels.firstOrNull { it.number == number }?.roles?.keys()?.asSequence()?.map { it.toInt() }?.toList().orEmpty()
        return (seeded + roleChanges.keys.filter { it.first == number }.map { it.second }).associateWith { role(number, it) }.filterValues { it != "user" }
    }

    fun setRole(number: Int, id: Int, role: String) {
        roleChanges[number to id] = role
        inside(number).forEach(::sendChannel)
    }
}
