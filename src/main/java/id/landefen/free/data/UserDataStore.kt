/*
 * Keeps login tokens, per-peer message drafts, seen announcement ids and settings in one private
 * SharedPreferences file, through a typed get and put and a change-watching flow. saveSession and
 * updateTokens write the fields of a LoginResult one key at a time. clearSession removes the same
 * six session keys. Each put opens its own editor and applies it, so a session save is several
 * separate writes.
 */
package id.landefen.free.data

import android.content.Context
import android.content.SharedPreferences
import id.landefen.free.net.LoginResult
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The app's stored session and settings; every instance reads the same preferences file. */
class UserDataStore(context: Context) {
    /**
     * Uses the application context, so a store does not hold on to an Activity.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("rakom", Context.MODE_PRIVATE)

    /**
     * The branch is picked from the runtime type of default, so a null default reads a string;
     * e.g. get<String?>(ACCESS_TOKEN, null) calls getString(key, null), while a default whose type
     * differs from the stored value makes the preferences getter throw ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, default: T): T = when (default) {
        is Boolean -> prefs.getBoolean(key, default)
        is Float -> prefs.getFloat(key, default)
        is Int -> prefs.getInt(key, default)
        is Long -> prefs.getLong(key, default)
        else -> prefs.getString(key, default as String?)
    } as T

    /**
     * null removes the key, and any value not Boolean, Float, Int or Long is stored as its
     * toString(), so a Double 1.5 comes back only as the string "1.5".
     */
    fun put(key: String, value: Any?) = prefs.edit().apply {
        when (value) {
            null -> remove(key)
            is Boolean -> putBoolean(key, value)
            is Float -> putFloat(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            else -> putString(key, value.toString())
        }
    }.apply()

    /** Emits the stored value, then again on every change of that key. */
    fun <T> flow(key: String, default: T): Flow<T> = callbackFlow {
        // Emits the current value at once, so a collector has a value before any change.
        trySend(get(key, default))
        // The listener hears every key in the file, so only changes to this key trigger a new
        // read.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
            if (changed == key) trySend(get(key, default))
        }
        // The awaitClose lambda keeps listener referenced while the flow is collected, since
        // SharedPreferences holds registered listeners only weakly; cancelling collection
        // unregisters it.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    /**
     * A getter, so each read builds a new flow; toggle mode counts as on until something is
     * stored.
     */
    val pttToggleModeFlow: Flow<Boolean> get() = flow(PTT_TOGGLE_MODE, true)

    fun getSavedName(): String = get(USER_NAME, "").orEmpty()
    fun getAccessToken(): String? = get<String?>(ACCESS_TOKEN, null)
    fun getRefreshToken(): String? = get<String?>(REFRESH_TOKEN, null)
    fun getWsToken(): String? = get<String?>(WS_TOKEN, null)

    fun saveSession(login: LoginResult) {
        // A blank display name falls back to the username, e.g. name "  " with username "user1"
        // stores "user1".
        put(USER_NAME, login.name.ifBlank { login.username })
        put(IS_VERIFIED, login.isVerified)
        updateTokens(login)
    }

    fun updateTokens(login: LoginResult) {
        put(ACCESS_TOKEN, login.accessToken)
        put(REFRESH_TOKEN, login.refreshToken)
        put(WS_TOKEN, login.wsToken)
        put(ACCESS_EXPIRES_AT, login.accessExpiresAt)
    }

    /**
     * Only these six keys go; drafts, toggle mode and seen announcements survive a logout.
     */
    fun clearSession() = listOf(USER_NAME, IS_VERIFIED, ACCESS_TOKEN, REFRESH_TOKEN, WS_TOKEN, ACCESS_EXPIRES_AT).forEach { put(it, null) }

    /**
     * One key per peer, e.g. peer 42 uses "dm_draft_42".
     */
    fun saveDmDraft(peerId: Int, text: String) = put("dm_draft_$peerId", text)
    fun clearDmDraft(peerId: Int) = put("dm_draft_$peerId", null)
    fun getDmDraft(peerId: Int): String = get("dm_draft_$peerId", "").orEmpty()

    /**
     * Stored as comma-joined ids, e.g. "3,7" gives {3, 7}; pieces that are not integers are
     * dropped, so an unset key yields an empty set.
     */
    fun seenAnnouncements(): Set<Int> = get(SEEN_ANNOUNCEMENTS, "").orEmpty().split(',').mapNotNull { it.toIntOrNull() }.toSet()
    /**
     * Read, add, write back: marking 7 when "3" is stored writes "3,7", and marking an id already
     * present leaves the set unchanged.
     */
    fun markAnnouncementSeen(id: Int) = put(SEEN_ANNOUNCEMENTS, (seenAnnouncements() + id).joinToString(","))

    /**
     * These strings are the keys in the preferences file; renaming one leaves values saved under
     * the old key unread.
     */
    companion object {
        const val USER_NAME = "user_name"
        const val IS_VERIFIED = "is_verified"
        const val ACCESS_TOKEN = "access_token"
        const val REFRESH_TOKEN = "refresh_token"
        const val WS_TOKEN = "ws_token"
        const val ACCESS_EXPIRES_AT = "access_expires_at"
        const val PTT_TOGGLE_MODE = "ptt_toggle_mode"
        const val SEEN_ANNOUNCEMENTS = "seen_announcements"
    }
}
