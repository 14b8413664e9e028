// Stand-in for the app's backend servers (for tests and local runs), not the real service.
package id.landefen.free.stub

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit

/** Device-code login (service.example) and the account's linked POC devices. */
class StandInDeviceCode(private val d: StandInDispatcher) {
    private class Pending(
        val code: String, val token: String, val label: String, val kind: String, val expiresAt: Long,
        var requestId: String = "", var session: Session? = null,
    )
    private class Poc(val session: Session, var name: String, var channel: Int = -1, var lastUsedAt: String = "")

    private val pending = mutableListOf<Pending>()
    private val pocs = mutableListOf<Poc>()
    /** Set by a test: the next device-code or linked-POC request answers with this status and raw body. */
    private var next: JSONObject? = null
    private val random = SecureRandom()

    init { d.state.resets += { pending.clear(); pocs.clear(); next = null } }

    fun route(r: Req): MockResponse? {
        val key = "${r.method} ${r.path}"
        when (key) {
            "POST /__stub/device-code-next" -> { next = r.body; return d.ok("ok" to true) }
            // A test plays the POC tuning its radio to a channel (-1: off).
            "POST /__stub/poc-channel" -> {
                pocs.first { it.session.access == r.str("token") }.channel = r.body.getInt("channel")
                return d.ok("ok" to true)
            }
        }
        if (!r.path.startsWith("/api/auth/device-code/") && !r.path.startsWith(LINKED)) return null
        next?.let { next = null; return MockResponse().setResponseCode(it.getInt("status")).setBody(it.getString("body")) }
        return when (key) {
            "POST /api/auth/device-code/create" -> create(r)
            "POST /api/auth/device-code/poll" -> poll(r)
            "POST /api/auth/device-code/inspect" -> inspect(r)
            "POST /api/auth/device-code/approve" -> approve(r)
            "POST /api/auth/device-code/cancel" -> {
                val p = pending.firstOrNull { it.token == r.str("device_token") }
                // An approved code that is cancelled before its device took the session leaves no session behind.
                p?.session?.let { s -> d.state.sessions.remove(s.id); pocs.removeAll { it.session === s } }
                d.ok("cancelled" to (p != null && pending.remove(p)))
            }
            "GET $LINKED" -> {
                val s = d.bearer(r)
                d.ok("devices" to JSONArray(pocs.filter { it.session.accountId == s.accountId }.map {
                    JSONObject().put("id", "${it.session.id}").put("name", it.name).put("online", it.channel >= 0)
                        .put("channel", it.channel).put("lastUsedAt", it.lastUsedAt)
                }))
            }
            else -> if (r.path.startsWith("$LINKED/")) linked(r) else reject(404, "NOT_FOUND")
        }
    }

    private fun create(r: Req): MockResponse {
        val kind = r.str("client_kind")
        if (kind != "android" && kind != "poc") fail(400, "INVALID_CLIENT_KIND")
        var code: String
        do code = "%06d".format(random.nextInt(1_000_000)) while (pending.any { it.code == code })
        val p = Pending(code, StandInState.token(), r.str("device_label"), kind, now() + EXPIRES_IN * 1000L)
        pending += p
        return d.ok("code" to p.code, "device_token" to p.token, "expires_in" to EXPIRES_IN, "interval" to INTERVAL)
    }

    private fun poll(r: Req): MockResponse {
        val p = live(pending.firstOrNull { it.token == r.str("device_token") })
        val s = p.session ?: return d.json(202)
        pending.remove(p)
        pocs.firstOrNull { it.session === s }?.lastUsedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        val a = d.state.accounts.getValue(s.accountId)
        return d.ok(
            "username" to a.username, "name" to a.name, "is_verified" to a.verified, *d.tokens(s),
            "needs_location" to a.needsLocation,
        )
    }

    private fun inspect(r: Req): MockResponse {
        d.bearer(r)
        val code = r.str("code")
        if (!Regex("\\d{6}").matches(code)) fail(400, "INVALID_CODE")
        val p = live(pending.firstOrNull { it.code == code })
        if (p.session != null) fail(409, "CODE_USED")
        p.requestId = StandInState.token()
        return d.ok("request_id" to p.requestId, "code" to p.code, "device_label" to p.label, "client_kind" to p.kind)
    }

    private fun approve(r: Req): MockResponse {
        val account = d.state.accounts.getValue(d.bearer(r).accountId)
        val p = live(pending.firstOrNull { it.code == r.str("code") && it.requestId.isNotEmpty() && it.requestId == r.str("request_id") })
        if (p.session != null) fail(409, "CODE_USED")
        val name = r.str("device_name").trim()
        if (p.kind == "poc") {
            if (name.isEmpty()) fail(400, "NAME_REQUIRED")
            checkName(account.id, name, null)
        }
        val s = d.state.newSession(account)
        p.session = s
        if (p.kind == "poc") pocs += Poc(s, name)
        return d.ok("ok" to true)
    }

    /** PATCH renames, DELETE revokes (the POC's session ends); both only for the caller's own POCs. */
    private fun linked(r: Req): MockResponse {
        val s = d.bearer(r)
        val poc = pocs.firstOrNull { r.path == "$LINKED/${it.session.id}" && it.session.accountId == s.accountId }
            ?: fail(404, "POC_NOT_FOUND")
        when (r.method) {
            "PATCH" -> {
                val name = r.str("name").trim()
                if (name.length < 3) fail(400, "NAME_TOO_SHORT")
                checkName(s.accountId, name, poc)
                poc.name = name
            }
            "DELETE" -> { poc.session.revokedCode = "SESSION_REVOKED"; pocs.remove(poc) }
            else -> reject(404, "NOT_FOUND")
        }
        return d.ok("ok" to true)
    }

    private fun checkName(accountId: Int, name: String, self: Poc?) {
        if (pocs.any { it !== self && it.session.accountId == accountId && it.name.equals(name, true) }) fail(409, "NAME_TAKEN")
    }

    private fun live(p: Pending?): Pending {
        if (p == null) fail(404, "CODE_NOT_FOUND")
        if (p.expiresAt <= now()) fail(410, "CODE_EXPIRED")
        return p
    }

    private fun now() = System.currentTimeMillis()
    private fun fail(status: Int, code: String): Nothing = reject(status, code, "error" to TEXT.getValue(code))

    private companion object {
        const val LINKED = "/api/profile/linked-poc-devices"
        const val EXPIRES_IN = 300
        const val INTERVAL = 3
        val TEXT = mapOf(
            "INVALID_CLIENT_KIND" to "Jenis perangkat tidak dikenal.",
            "INVALID_CODE" to "Kode harus enam angka.",
            "CODE_NOT_FOUND" to "Kode tidak ditemukan.",
            "CODE_EXPIRED" to "Kode sudah kedaluwarsa.",
            "CODE_USED" to "Kode sudah dipakai.",
            "NAME_REQUIRED" to "Nama unik POC wajib diisi.",
            "NAME_TAKEN" to "Nama POC sudah dipakai di akun ini.",
            "NAME_TOO_SHORT" to "Nama minimal 3 karakter.",
            "POC_NOT_FOUND" to "Perangkat tidak ditemukan.",
        )
    }
}
