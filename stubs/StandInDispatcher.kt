// Stand-in for the app's backend servers (for tests and local runs), not the real service.
package id.landefen.free.stub

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONException
import org.json.JSONObject
import java.time.Instant
import java.time.temporal.ChronoUnit

class ApiError(val status: Int, val code: String, val extra: Map<String, Any?> = emptyMap()) :
    Exception(MESSAGES[code] ?: "Permintaan ditolak.")

val MESSAGES = mapOf(
    "INVALID_REQUEST" to "Permintaan tidak valid.",
    "NOT_FOUND" to "Rute tidak ditemukan.",
    "INTERNAL" to "Terjadi kesalahan pada server.",
    "INVALID_EMAIL" to "Email tidak valid.",
    "EMAIL_NOT_FOUND" to "Email tidak terdaftar.",
    "INVALID_CREDENTIALS" to "Kata sandi salah.",
    "ACCOUNT_BLOCKED" to "Akun Anda diblokir.",
    "EMAIL_NOT_VERIFIED" to "Email belum diverifikasi.",
    "INVALID_NAME" to "Nama wajib diisi.",
    "WEAK_PASSWORD" to "Kata sandi minimal 6 karakter.",
    "EMAIL_TAKEN" to "Email sudah terdaftar.",
    "ALREADY_VERIFIED" to "Email sudah terverifikasi.",
    "INVALID_TOKEN" to "Token verifikasi tidak valid.",
    "NOT_BLOCKED" to "Akun tidak diblokir.",
    "INVALID_MESSAGE" to "Pesan banding wajib diisi.",
    "APPEAL_PENDING" to "Banding Anda sedang ditinjau.",
    "SESSION_INVALID" to "Sesi tidak valid. Silakan masuk lagi.",
    "SESSION_REVOKED" to "Sesi telah dicabut. Silakan masuk lagi.",
    "SESSION_REPLACED" to "Akun Anda masuk di perangkat lain.",
    "TOKEN_EXPIRED" to "Sesi kedaluwarsa.",
    "ACCOUNT_BANNED" to "Akun tidak aktif.",
)

fun reject(status: Int, code: String, vararg extra: Pair<String, Any?>): Nothing = throw ApiError(status, code, extra.toMap())

class Req(val raw: RecordedRequest) {
    val method = raw.method ?: ""
    val path = raw.requestUrl?.encodedPath ?: raw.path.orEmpty().substringBefore('?')
    val body: JSONObject by lazy {
        val text = raw.body.readUtf8()
        try { if (text.isBlank()) JSONObject() else JSONObject(text) } catch (e: JSONException) { reject(400, "INVALID_REQUEST") }
    }
    fun str(key: String): String = if (body.isNull(key)) "" else body.optString(key, "")
    fun query(name: String) = raw.requestUrl?.queryParameter(name)
    fun header(name: String) = raw.getHeader(name)
}

class StandInDispatcher(val state: StandInState) : Dispatcher() {
    /** Paths whose requests are cut off until a reset, as a lost network would. */
    private val failing = mutableSetOf<String>()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse = try {
        if (Req(request).path in failing) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        else route(Req(request))
    } catch (e: ApiError) {
        json(e.status, "error" to e.message, "code" to e.code, *e.extra.toList().toTypedArray())
    } catch (e: Exception) {
        e.printStackTrace()
        json(500, "error" to MESSAGES["INTERNAL"], "code" to "INTERNAL")
    }

    private fun route(r: Req): MockResponse = when ("${r.method} ${r.path}") {
        "POST /api/auth/check-email" -> ok("exists" to (state.account(email(r)) != null))
        "POST /api/auth/login" -> login(r)
        "POST /api/auth/register" -> register(r)
        "POST /api/auth/resend-verification" -> {
            val a = known(r)
            if (a.verified) reject(409, "ALREADY_VERIFIED")
            state.issueVerification(a)
            ok("message" to "Email verifikasi telah dikirim ulang.", "email" to a.email)
        }
        "GET /api/auth/verify" -> {
            val id = state.verificationTokens.remove(r.query("token").orEmpty()) ?: reject(400, "INVALID_TOKEN")
            val a = state.accounts[id] ?: reject(400, "INVALID_TOKEN")
            a.verified = true
            ok("message" to "Email terverifikasi.")
        }
        "POST /api/auth/appeal" -> {
            val a = known(r)
            if (!a.blocked) reject(400, "NOT_BLOCKED")
            if (r.str("message").isBlank()) reject(400, "INVALID_MESSAGE")
            if (a.appealStatus == "pending") reject(409, "APPEAL_PENDING")
            a.appealStatus = "pending"
            ok("appeal_status" to a.appealStatus)
        }
        "POST /api/refresh" -> {
            val t = r.str("refresh_token")
            val s = state.sessions.values.firstOrNull { t.isNotEmpty() && it.refresh == t } ?: reject(401, "SESSION_INVALID")
            state.rotate(live(s))
            ok(*tokens(s))
        }
        "GET /api/profile" -> profile(state.accounts.getValue(bearer(r).accountId))
        "POST /api/auth/logout" -> {
            state.sessions.remove(bearer(r, allowExpired = true).id)
            ok("ok" to true)
        }

        "POST /__stub/verification-token" -> {
            val a = known(r)
            ok("token" to (state.verificationTokens.entries.firstOrNull { it.value == a.id }?.key ?: state.issueVerification(a)))
        }
        "POST /__stub/expire-access" -> {
            val n = state.sessionsOf(known(r)).onEach { it.accessExpiresAt = System.currentTimeMillis() - 1 }.size
            ok("expired" to n)
        }
        "POST /__stub/revoke" -> {
            val code = r.str("code").ifBlank { "SESSION_REVOKED" }
            val n = state.sessionsOf(known(r)).onEach { it.revokedCode = code }.size
            ok("revoked" to n)
        }
        "POST /__stub/reset" -> { state.reset(); failing.clear(); ok("ok" to true) }
        "POST /__stub/fail" -> { failing += r.str("path"); ok("ok" to true) }
        else -> routes.firstNotNullOfOrNull { it(r) } ?: reject(404, "NOT_FOUND")
    }

    val radio = StandInRadio(this)
    val social = StandInSocial(this)

    /** The other features' route groups: each answers its own paths and gives null for the rest. */
    private val routes: List<(Req) -> MockResponse?> = listOf(
        StandInAppMenu(this)::route,
        StandInLocation(this)::route,
        StandInDeviceCode(this)::route,
        radio::route,
        StandInProfile(this)::route,
        social::route,
        StandInDm(this, radio)::route,
    )

    private fun login(r: Req): MockResponse {
        val a = known(r)
        if (a.password != r.str("password")) reject(401, "INVALID_CREDENTIALS")
        if (a.blocked) reject(403, "ACCOUNT_BLOCKED", "email" to a.email, "appeal_status" to a.appealStatus)
        if (!a.verified) reject(403, "EMAIL_NOT_VERIFIED", "email" to a.email)
        return json(200, *loginBody(a, "Login berhasil"))
    }

    /** A new session for the account, as the login reply carries it. */
    private fun loginBody(a: Account, message: String) = arrayOf(
        "username" to a.username, "name" to a.name, "is_verified" to a.verified, "location_text" to "",
        *tokens(state.newSession(a)), "needs_location" to a.needsLocation, "role" to a.role, "message" to message,
        "mc_hint_shown" to true, "mc_hint_text" to "",
    )

    private fun register(r: Req): MockResponse {
        val name = r.str("name").trim()
        if (name.isEmpty()) reject(400, "INVALID_NAME")
        val email = email(r)
        if (r.str("password").length < 6) reject(400, "WEAK_PASSWORD")
        if (state.account(email) != null) reject(409, "EMAIL_TAKEN")
        val a = state.addAccount(name, email, r.str("password"))
        state.issueVerification(a)
        return json(201, *loginBody(a, "Pendaftaran berhasil. Cek email untuk verifikasi."), "email" to email)
    }

    fun profile(a: Account) = ok(
        "id" to a.id, "username" to a.username, "name" to a.name, "email" to a.email, "bio" to a.bio,
        "avatar_path" to a.avatarPath, "is_verified" to a.verified, "role" to a.role, "needs_location" to a.needsLocation,
    )

    /** Session for `Authorization: Bearer <access>`, or throws the matching 401. */
    fun bearer(r: Req, allowExpired: Boolean = false): Session {
        val parts = r.header("Authorization").orEmpty().trim().split(" ", limit = 2)
        val token = if (parts.size == 2 && parts[0].equals("Bearer", true)) parts[1].trim() else ""
        val s = state.sessions.values.firstOrNull { token.isNotEmpty() && it.access == token } ?: reject(401, "SESSION_INVALID")
        live(s)
        if (!allowExpired && s.accessExpiresAt <= System.currentTimeMillis()) reject(401, "TOKEN_EXPIRED")
        return s
    }

    fun live(s: Session): Session {
        s.revokedCode?.let { reject(401, it) }
        val a = state.accounts[s.accountId]
        if (a == null || a.blocked) reject(401, "ACCOUNT_BANNED")
        return s
    }

    fun tokens(s: Session) = arrayOf(
        "access_token" to s.access, "refresh_token" to s.refresh, "ws_token" to s.ws,
        "access_expires_at" to Instant.ofEpochMilli(s.accessExpiresAt).truncatedTo(ChronoUnit.SECONDS).toString(),
    )

    fun email(r: Req): String {
        val e = r.str("email").trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+").matches(e)) reject(400, "INVALID_EMAIL")
        return e
    }

    fun known(r: Req) = state.account(email(r)) ?: reject(404, "EMAIL_NOT_FOUND")

    fun ok(vararg fields: Pair<String, Any?>) = json(200, *fields)

    fun json(status: Int, vararg fields: Pair<String, Any?>): MockResponse {
        val o = JSONObject()
        fields.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) }
        return MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(o.toString())
    }
}
