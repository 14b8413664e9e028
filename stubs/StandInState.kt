// Stand-in for the app's backend servers (for tests and local runs), not the real service.
package id.landefen.free.stub

import org.json.JSONObject
import java.io.File
import java.security.SecureRandom

class Account(
    val id: Int, var username: String, var name: String, var email: String, var password: String,
    var verified: Boolean = false, var blocked: Boolean = false, var appealStatus: String = "none",
    var needsLocation: Boolean = false, var role: String = "user", var bio: String = "", var avatarPath: String? = null,
)

class Session(
    val id: Int, val accountId: Int, var access: String = "", var refresh: String = "", var ws: String = "",
    var accessExpiresAt: Long = 0, var revokedCode: String? = null,
)

class StandInState(private val seedFile: File) {
    val accounts = mutableMapOf<Int, Account>()
    val sessions = mutableMapOf<Int, Session>()
    val verificationTokens = mutableMapOf<String, Int>() // token -> account id
    private var lastSessionId = 0

    /** Each feature's own state clears itself here on a reset. */
    val resets = mutableListOf<() -> Unit>()

    init { reset() }

    fun reset() {
        accounts.clear(); sessions.clear(); verificationTokens.clear()
        resets.forEach { it() }
        val list = JSONObject(seedFile.readText()).getJSONArray("accounts")
        for (i in 0 until list.length()) {
            val o = list.getJSONObject(i)
            fun s(k: String) = if (o.isNull(k)) null else o.optString(k)
            accounts[o.getInt("id")] = Account(
                o.getInt("id"), s("username") ?: "", s("name") ?: "", s("email") ?: "", s("password") ?: "",
                o.optBoolean("verified"), o.optBoolean("blocked"), s("appeal_status") ?: "none",
                o.optBoolean("needs_location"), s("role") ?: "user", s("bio") ?: "", s("avatar_path"),
            )
        }
    }

    fun account(email: String) = accounts.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    fun addAccount(name: String, email: String, password: String): Account {
        val id = (accounts.keys.maxOrNull() ?: 0) + 1
        val base = email.substringBefore('@')
        val username = if (accounts.values.any { it.username == base }) "$base$id" else base
        return Account(id, username, name, email, password).also { accounts[id] = it }
    }

    fun sessionsOf(a: Account) = sessions.values.filter { it.accountId == a.id }

    fun newSession(a: Account) = Session(++lastSessionId, a.id).also { rotate(it); sessions[it.id] = it }

    fun rotate(s: Session) {
        s.access = token(); s.refresh = token(); s.ws = token()
        s.accessExpiresAt = System.currentTimeMillis() + ACCESS_TTL_MS
    }

    fun issueVerification(a: Account): String {
        verificationTokens.values.removeAll { it == a.id }
        return token().also { verificationTokens[it] = a.id }
    }

    companion object {
        const val ACCESS_TTL_MS = 15 * 60 * 1000L
        private val random = SecureRandom()
        fun token() = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    }
}
