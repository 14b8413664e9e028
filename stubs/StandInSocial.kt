// Stand-in for the app's backend servers (for tests and local runs), not the real service.
package id.landefen.free.stub

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Friendships, friend and message requests, channel limits and roles (kept by StandInRadio), user search, bans; seed "social". */
class StandInSocial(private val d: StandInDispatcher) {
    private val seed = JSONObject(File(StandIn.dir, "seed.json").readText()).getJSONObject("social")
    val friends = mutableSetOf<Set<Int>>()
    private val friendRequests = mutableSetOf<Pair<Int, Int>>() // from to
    private val blocks = mutableSetOf<Pair<Int, Int>>() // blocker to blocked
    /** Message requests by id: sender to receiver. */
    val dmRequests = mutableMapOf<Int, Pair<Int, Int>>()
    private val bans = mutableSetOf<Pair<Int, Int>>() // channel to user

    init {
        load()
        d.state.resets += ::load
    }

    private fun load() {
        friends.clear(); friendRequests.clear(); blocks.clear(); dmRequests.clear(); bans.clear()
        seed.getJSONArray("friends").forEachItem { friends += setOf((it as JSONArray).getInt(0), it.getInt(1)) }
        seed.getJSONArray("dm_requests").forEachItem { dmRequests[(it as JSONObject).getInt("id")] = it.getInt("from") to it.getInt("to") }
        seed.getJSONObject("bans").let { b -> b.keys().forEach { n -> b.getJSONArray(n).forEachItem { bans += n.toInt() to it as Int } } }
    }

    private fun JSONArray.forEachItem(each: (Any) -> Unit) = (0 until length()).forEach { each(get(it)) }

    private fun fail(status: Int, code: String, text: String): Nothing = reject(status, code, "error" to text)

    private fun name(id: Int) = d.state.accounts[id]?.name ?: fail(404, "USER_NOT_FOUND", "Pengguna tidak ditemukan.")

    private fun status(me: Int, peer: Int) = when {
        me to peer in blocks -> "BLOCKED_BY_ME"
        peer to me in blocks -> "BLOCKED_BY_PEER"
        setOf(me, peer) in friends -> "FRIENDS"
        me to peer in friendRequests -> "PENDING_OUTGOING"
        peer to me in friendRequests -> "PENDING_INCOMING"
        else -> "NONE"
    }

    private fun befriend(me: Int, peer: Int, action: String): String {
        name(peer)
        val s = status(me, peer)
        when {
            me == peer -> fail(400, "INVALID_REQUEST", "Permintaan tidak valid.")
            action == "block" -> {
                blocks += me to peer
                friends -= setOf(me, peer)
                friendRequests.removeAll { it == me to peer || it == peer to me }
            }
            s.startsWith("BLOCKED") -> fail(403, "BLOCKED", "Pertemanan diblokir.")
            action == "add" && s == "NONE" -> friendRequests += me to peer
            action == "cancel" && s == "PENDING_OUTGOING" -> friendRequests -= me to peer
            action == "accept" && s == "PENDING_INCOMING" -> { friendRequests -= peer to me; friends += setOf(me, peer) }
            action == "remove" && s == "FRIENDS" -> friends -= setOf(me, peer)
            else -> fail(409, "FRIEND_STATUS_CHANGED", "Status pertemanan sudah berubah.")
        }
        return status(me, peer)
    }

    private fun channel(number: Int): Map<String, Any> {
        val name = d.radio.name(number) ?: fail(404, "CHANNEL_NOT_FOUND", "Channel tidak ditemukan.")
        val limits = seed.getJSONObject("limits").optJSONObject("$number") ?: JSONObject()
        return mapOf("number" to number, "name" to name, "max_users" to limits.optInt("max_users"), "max_staff" to limits.optInt("max_staff"))
    }

    private fun roster(number: Int) = d.ok("members" to JSONArray(d.radio.roster(number).map { (id, role) ->
        JSONObject().put("user_id", id).put("name", name(id)).put("role", role)
    }))

    /** Owners and staff may change roles and bans. */
    private fun editor(r: Req, number: Int) {
        if (d.radio.role(number, d.bearer(r).accountId) !in setOf("owner", "staff_channel")) fail(403, "FORBIDDEN", "Hanya pengelola channel yang boleh mengubah.")
    }

    private fun adminKey(r: Req) {
        if (r.query("key") != seed.getString("admin_key")) fail(403, "ADMIN_KEY_INVALID", "Kunci admin tidak valid.")
    }

    fun route(r: Req): MockResponse? {
        val ids = Regex("/(\\d+)").findAll(r.path).map { it.groupValues[1].toInt() }.toList()
        val key = "${r.method} ${r.path.replace(Regex("/\\d+"), "/#")}"
        val me = { d.bearer(r).accountId }
        return when {
            key == "GET /api/friends" -> d.ok("items" to JSONArray(friends.filter { me() in it }.map { pair ->
                val id = pair.first { it != me() }
                JSONObject().put("id", id).put("name", name(id))
            }))
            key == "GET /api/friends/#/status" -> d.ok("status" to status(me(), ids[0]))
            key.startsWith("POST /api/friends/#/") -> d.ok("status" to befriend(me(), ids[0], r.path.substringAfterLast('/')))
            key == "GET /api/dm/requests" -> {
                val mine = dmRequests.filterValues { it.second == me() }
                d.ok("request_count" to mine.size, "items" to JSONArray(mine.map { (id, p) ->
                    JSONObject().put("id", id).put("from_id", p.first).put("from_name", name(p.first))
                }))
            }
            key == "POST /api/dm/requests/#/accept" || key == "POST /api/dm/requests/#/decline" -> {
                val request = dmRequests[ids[0]]?.takeIf { it.second == me() } ?: fail(404, "REQUEST_NOT_FOUND", "Permintaan tidak ditemukan.")
                dmRequests.remove(ids[0])
                // An accepted message request makes the two friends, who may then write to each other.
                if (key.endsWith("accept")) {
                    friends += setOf(request.first, request.second)
                    d.radio.push(request.first, "dm_request_accepted", "by" to request.second)
                }
                d.ok("ok" to true)
            }
            key == "GET /api/users/search" -> {
                me()
                val q = r.query("q").orEmpty().trim()
                d.ok("users" to JSONArray(d.state.accounts.values.filter {
                    q.isNotEmpty() && (it.name.contains(q, true) || it.username.contains(q, true))
                }.map { JSONObject().put("id", it.id).put("name", it.name).put("username", it.username) }))
            }
            key == "GET /api/channels/#" || key == "GET /api/admin/channels/#" -> {
                if (key.contains("admin")) adminKey(r) else me()
                d.ok(*channel(ids[0]).toList().toTypedArray())
            }
            key == "GET /api/channels/#/roster" || key == "GET /api/admin/channels/#/members" -> {
                if (key.contains("admin")) adminKey(r) else me()
                channel(ids[0])
                roster(ids[0])
            }
            key == "PUT /api/channels/#/members/#/role" -> {
                val c = channel(ids[0])
                editor(r, ids[0])
                val staff = d.radio.roster(ids[0]).values.count { it == "staff_channel" }
                val full = when (r.str("role")) {
                    "warga_channel" -> c.getValue("max_users") as Int in 1..d.radio.roster(ids[0]).size
                    "staff_channel" -> staff >= c.getValue("max_staff") as Int
                    else -> fail(400, "INVALID_ROLE", "Peran tidak valid.")
                }
                if (full) fail(409, "CHANNEL_FULL", "Slot channel sudah penuh.")
                name(ids[1])
                d.radio.setRole(ids[0], ids[1], r.str("role"))
                d.ok("role" to r.str("role"))
            }
            key == "GET /api/channels/#/bans" -> {
                me()
                d.ok("bans" to JSONArray(bans.filter { it.first == ids[0] }.map { JSONObject().put("user_id", it.second).put("name", name(it.second)) }))
            }
            key == "PUT /api/channels/#/bans/#" || key == "DELETE /api/channels/#/bans/#" -> {
                channel(ids[0])
                editor(r, ids[0])
                name(ids[1])
                if (r.method == "PUT") bans += ids[0] to ids[1] else bans -= ids[0] to ids[1]
                d.ok("ok" to true)
            }
            else -> null
        }
    }
}
