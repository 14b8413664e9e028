// Stand-in for the app's backend servers (for tests and local runs), not the real service.
//
// Direct messages (bearer token). message: {id, from_id, to_id, body, created_at, type: text|voice, read,
//   media_id, media_url, media_mime, media_duration_ms, reply_to_id, reply_to_body, reply_to_sender_name, reply_to_type}
//   GET|POST /api/dm/{peer}/messages: history {items, friendship, request_pending, dm_entitled} | send {body or
//     voice: media_base64, media_mime, media_duration_ms; reply_to_id}; to a non-friend it opens one message request
//   POST /api/dm/{peer}/read | DELETE /api/dm/messages/{id} | GET /api/dm/media/{id} | GET /api/dm/presence/{peer}
//   Message requests and friendships are StandInSocial's.
//   Test control: POST /__stub/friendship {email, peer_id, status} | POST /__stub/deny {email, permissions}
package id.landefen.free.stub

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.Base64

class StandInDm(private val d: StandInDispatcher, private val radio: StandInRadio) {
    private val messages = mutableListOf<JSONObject>()
    private val media = mutableMapOf<String, Pair<String, ByteArray>>()
    private val friends get() = d.social.friends
    private val requests get() = d.social.dmRequests
    private var lastId = 0

    private fun reset() {
        messages.clear(); media.clear()
    }

    init {
        reset()
        d.state.resets += ::reset
    }

    private fun me(r: Req) = d.state.accounts.getValue(d.bearer(r).accountId)

    fun route(r: Req): MockResponse? {
        val key = "${r.method} ${r.path}"
        fun arg(pattern: String) = Regex(pattern).matchEntire(key)?.groupValues?.get(1)?.toInt()
        arg("GET /api/dm/(\\d+)/messages")?.let { peer ->
            val me = me(r)
            val pair = setOf(me.id, peer)
            return d.ok(
                "items" to JSONArray(messages.filter { setOf(it.getInt("from_id"), it.getInt("to_id")) == pair }),
                "friendship" to if (pair in friends) "FRIENDS" else "NONE",
                "request_pending" to (me.id to peer in requests.values), "dm_entitled" to me.verified,
            )
        }
        arg("POST /api/dm/(\\d+)/messages")?.let { return send(me(r), it, r) }
        arg("POST /api/dm/(\\d+)/read")?.let { peer ->
            val me = me(r)
            messages.filter { it.getInt("from_id") == peer && it.getInt("to_id") == me.id }.forEach { it.put("read", true) }
            radio.push(peer, "dm_read", "by" to me.id)
            return d.ok("ok" to true)
        }
        arg("DELETE /api/dm/messages/(\\d+)")?.let { id ->
            val me = me(r)
            if (!messages.removeAll { it.getInt("id") == id && it.getInt("from_id") == me.id }) reject(404, "NOT_FOUND")
            return d.ok("ok" to true)
        }
        arg("GET /api/dm/media/(\\d+)")?.let { id ->
            val (mime, bytes) = media["$id"] ?: reject(404, "NOT_FOUND")
            return MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(bytes))
        }
        arg("GET /api/dm/presence/(\\d+)")?.let { peer ->
            me(r)
            val channel = radio.channelOf(peer)
            return d.ok("online" to (channel != null), "channel" to (channel ?: 0))
        }
        return when (key) {
            "POST /__stub/friendship" -> {
                val a = d.known(r).id
                val b = r.body.getInt("peer_id")
                if (r.str("status") == "FRIENDS") friends += setOf(a, b) else friends -= setOf(a, b)
                radio.push(a, "friend", "peer_id" to b, "status" to r.str("status"))
                radio.push(b, "friend", "peer_id" to a, "status" to r.str("status"))
                d.ok("ok" to true)
            }
            "POST /__stub/deny" -> {
                radio.push(d.known(r).id, "permissions", "denied" to r.body.getJSONArray("permissions"))
                d.ok("ok" to true)
            }
            else -> null
        }
    }

    private fun send(me: Account, peer: Int, r: Req): MockResponse {
        d.state.accounts[peer] ?: reject(404, "NOT_FOUND")
        val open = setOf(me.id, peer) in friends
        if (!open && me.id to peer in requests.values) reject(409, "REQUEST_PENDING")
        val voice = r.str("type") == "voice"
        if (!voice && r.str("body").isBlank()) reject(400, "INVALID_REQUEST")
        val id = ++lastId
        val m = JSONObject().put("id", id).put("from_id", me.id).put("to_id", peer).put("body", r.str("body"))
            .put("created_at", Instant.now().toString()).put("type", if (voice) "voice" else "text").put("read", false)
        if (voice) {
            media["$id"] = r.str("media_mime") to Base64.getDecoder().decode(r.str("media_base64"))
            m.put("media_id", "$id").put("media_url", "https://backend.example/api/dm/media/$id")
                .put("media_mime", r.str("media_mime")).put("media_duration_ms", r.body.optLong("media_duration_ms"))
        }
        messages.firstOrNull { it.getInt("id") == r.body.optInt("reply_to_id") }?.let {
            m.put("reply_to_id", it.getInt("id")).put("reply_to_body", it.getString("body")).put("reply_to_type", it.getString("type"))
                .put("reply_to_sender_name", d.state.accounts[it.getInt("from_id")]?.name)
        }
        messages += m
        if (open) radio.push(peer, "dm", "message" to m) else requests[(requests.keys.maxOrNull() ?: 0) + 1] = me.id to peer
        return d.ok("message" to m, "request_pending" to !open)
    }
}
