/*
 * Wraps the backend's JSON HTTP API in suspend functions that each return an ApiResult or a parsed
 * value. Every endpoint goes through call, which runs send on the IO dispatcher and then sorts the
 * outcome: an IOException becomes a network error, a 2xx reply with a JSON object body is passed
 * to the endpoint's parse lambda, and anything else becomes an Error with the server's message,
 * status and code. Signed-in endpoints take the access token as a parameter, admin ones a key in
 * the query string, and public ones nothing; the object itself keeps no session.
 */
package id.landefen.free.net

import id.landefen.free.data.CustomIdStatus
import id.landefen.free.data.LocationPrivacy
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object RakomApi {
    /**
     * call prefixes every endpoint path with this base.
     */
    private const val BASE_URL = "https://backend.example"
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * One client serves all requests, built after passing through TlsCompat.apply; the 15 s
     * connect and 20 s read limits apply to every call.
     */
    private val client = TlsCompat.apply(
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS),
    ).build()

    /**
     * Keeps a transport failure apart from any HTTP reply; Body.json is null when the body is not
     * a JSON object.
     */
    sealed class RawResponse {
        data class Failure(val message: String) : RawResponse()
        data class Body(val code: Int, val json: JSONObject?) : RawResponse() {
            val isSuccess get() = code in 200..299
        }
    }

    /**
     * Public route into send for callers outside this object, with no Authorization header unless
     * a token is given.
     */
    suspend fun postJson(url: String, payload: JSONObject, token: String? = null): RawResponse =
        send(url, "POST", payload, token)

    /**
     * OkHttp's execute blocks, so the request runs on the IO dispatcher.
     */
    private suspend fun send(url: String, method: String, payload: JSONObject?, token: String?): RawResponse =
        withContext(Dispatchers.IO) {
            // A null payload sends no body, which OkHttp requires for GET; POST and PUT need a
            // body, which is why endpoints with nothing to send pass an empty JSONObject.
            val request = Request.Builder().url(url)
                .method(method, payload?.toString()?.toRequestBody(jsonType))
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build()
            // Only IOException is caught; an unparseable URL throws from Request.Builder.url
            // before this try and reaches the caller.
            try {
                // use closes the response; a body that is empty or not a JSON object keeps its
                // status code with a null json.
                client.newCall(request).execute().use { response ->
                    RawResponse.Body(response.code, runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull())
                }
            } catch (e: IOException) {
                // Returns a fixed user-facing message and keeps no detail from the exception.
                RawResponse.Failure("Periksa koneksi internet lalu coba lagi.")
            }
        }

    /**
     * Prefers the server's non-blank "error" text; otherwise a generic message with the status,
     * e.g. {"error":""} with 500 gives the generic text ending "(500).".
     */
    fun extractError(json: JSONObject?, code: Int): String =
        json?.optString("error")?.takeIf { it.isNotBlank() } ?: "Terjadi kesalahan pada server ($code)."

    /** A refused access token (401) is flagged so that PttManager.dmApiCall refreshes the session. */
    private suspend fun <T> call(
        path: String,
        method: String = "GET",
        payload: JSONObject? = null,
        token: String? = null,
        parse: (JSONObject) -> T,
    ): ApiResult<T> = when (val raw = send(BASE_URL + path, method, payload, token)) {
        is RawResponse.Failure -> ApiResult.Error(raw.message, isNetworkError = true)
        is RawResponse.Body -> if (raw.isSuccess && raw.json != null) {
            // Success needs both a 2xx status and a JSON object body: a 204 with an empty body
            // gets a null json and so lands in Error with statusCode 204.
            ApiResult.Success(parse(raw.json))
        } else {
            // A blank or absent code becomes null.
            val code = raw.json?.optString("code")?.takeIf { it.isNotBlank() }
            // isServerError covers every status from 500 up and isAuthExpired only exactly 401; a
            // 403 or 429 sets neither flag and is told apart only by statusCode.
            ApiResult.Error(
                extractError(raw.json, raw.code),
                isServerError = raw.code >= 500,
                isAuthExpired = raw.code == 401,
                statusCode = raw.code,
                code = code,
            )
        }
    }

    /**
     * A null array gives an empty list and non-object entries are skipped, e.g. [{...}, 5, {...}]
     * yields two items.
     */
    private fun <T> JSONArray?.mapObjects(map: (JSONObject) -> T): List<T> =
        if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it)?.let(map) }

    /**
     * Goes through RakomApiRefresh and postJson rather than call, using the absolute refresh URL.
     */
    suspend fun refresh(refreshToken: String): ApiResult<LoginResult> = RakomApiRefresh(refreshToken).refresh()

    /**
     * These endpoints return the reply object as is, leaving field reading to the caller.
     */
    suspend fun dmPresence(token: String, peerId: Int): ApiResult<JSONObject> =
        call("/api/dm/presence/$peerId", token = token) { it }

    suspend fun dmMessages(token: String, peerId: Int): ApiResult<JSONObject> = call("/api/dm/$peerId/messages", token = token) { it }

    suspend fun sendDm(token: String, peerId: Int, payload: JSONObject): ApiResult<JSONObject> =
        call("/api/dm/$peerId/messages", "POST", payload, token) { it }

    /**
     * Empty JSON body because OkHttp refuses a POST without one.
     */
    suspend fun markDmRead(token: String, peerId: Int): ApiResult<JSONObject> = call("/api/dm/$peerId/read", "POST", JSONObject(), token) { it }

    /**
     * DELETE may go without a body, so null is passed.
     */
    suspend fun deleteDm(token: String, id: Long): ApiResult<JSONObject> = call("/api/dm/messages/$id", "DELETE", null, token) { it }

    suspend fun dmRequests(token: String): ApiResult<JSONObject> = call("/api/dm/requests", token = token) { it }

    suspend fun friendsList(token: String): ApiResult<JSONObject> = call("/api/friends", token = token) { it }

    /**
     * A province without a cities array gets an empty city list.
     */
    suspend fun getPublicLocationOptions(): ApiResult<List<LocationProvinceOption>> =
        call("/api/public/location-options") { json ->
            json.optJSONArray("provinces").mapObjects { p ->
                LocationProvinceOption(p.optString("name"), p.optJSONArray("cities").let { c ->
                    if (c == null) emptyList() else (0 until c.length()).map { c.optString(it) }
                })
            }
        }

    /**
     * The query is URL-encoded, e.g. "new york" becomes "new+york".
     */
    suspend fun searchInternationalCities(country: String, query: String): ApiResult<List<InternationalCityOption>> =
        call("/api/public/cities?country=$country&q=${URLEncoder.encode(query, "UTF-8")}") { json ->
            json.optJSONArray("cities").mapObjects { InternationalCityOption(it.optInt("id"), it.optString("name"), it.optString("country")) }
        }

    /**
     * The reply is ignored on success, but a 2xx still needs a JSON object body to count as
     * Success.
     */
    suspend fun updateRequiredLocation(token: String, payload: JSONObject): ApiResult<Unit> =
        call("/api/profile/location", "PUT", payload, token) { }

    /**
     * isNull is true for an absent key or a JSON null, so those become Kotlin null instead of
     * optString's fallback text.
     */
    private fun locationPrivacy(json: JSONObject) = LocationPrivacy(
        json.optString("mode"),
        json.optString("current_location").takeUnless { json.isNull("current_location") },
        json.optString("public_area_label").takeUnless { json.isNull("public_area_label") },
    )

    suspend fun getLocationPrivacy(token: String): ApiResult<LocationPrivacy> =
        call("/api/profile/location-privacy", token = token, parse = ::locationPrivacy)

    suspend fun saveLocationPrivacy(token: String, payload: JSONObject): ApiResult<LocationPrivacy> =
        call("/api/profile/location-privacy", "PUT", payload, token, ::locationPrivacy)

    /** A failed fetch gives a config without extra menus. */
    suspend fun fetchAppMenuConfig(): AppMenuConfig =
        when (val result = call("/api/app/menu-config") { json ->
            AppMenuConfig(json.optJSONArray("extra_menus").mapObjects {
                ExtraMenuItem(it.optString("id"), it.optString("label"), it.optString("type"), it.optString("url"))
            })
        }) {
            is ApiResult.Success -> result.data
            is ApiResult.Error -> AppMenuConfig(emptyList())
        }

    /** An internal Info page: its title and content. */
    suspend fun appMenuPage(id: String): ApiResult<JSONObject> = call("/api/app/menu-pages/$id") { it }

    /**
     * Missing numbers read as 0 and a missing name as "".
     */
    private fun adminChannel(json: JSONObject) =
        AdminChannel(json.optInt("number"), json.optString("name"), json.optInt("max_users"), json.optInt("max_staff"))

    /**
     * A reply without a members array gives an empty list.
     */
    private fun memberEntries(json: JSONObject) = json.optJSONArray("members").mapObjects {
        ChannelMemberEntry(it.optInt("user_id"), it.optString("name"), it.optString("role"))
    }

    suspend fun astechfieldChannelDetail(token: String, channel: Int): ApiResult<AdminChannel> =
        call("/api/channels/$channel", token = token, parse = ::adminChannel)

    suspend fun astechfieldChannelRoster(token: String, channel: Int): ApiResult<List<ChannelMemberEntry>> =
        call("/api/channels/$channel/roster", token = token, parse = ::memberEntries)

    suspend fun setChannelRole(token: String, channel: Int, userId: Int, role: String): ApiResult<Unit> =
        call("/api/channels/$channel/members/$userId/role", "PUT", JSONObject().put("role", role), token) { }

    suspend fun channelBans(token: String, channel: Int): ApiResult<List<ChannelBanEntry>> =
        call("/api/channels/$channel/bans", token = token) { json ->
            json.optJSONArray("bans").mapObjects { ChannelBanEntry(it.optInt("user_id"), it.optString("name")) }
        }

    /**
     * banned picks PUT to add the ban and DELETE to lift it, both with an empty JSON body.
     */
    suspend fun setChannelBan(token: String, channel: Int, userId: Int, banned: Boolean): ApiResult<Unit> =
        call("/api/channels/$channel/bans/$userId", if (banned) "PUT" else "DELETE", JSONObject(), token) { }

    suspend fun searchUsers(token: String, query: String): ApiResult<List<AdminUserSearchResult>> =
        call("/api/users/search?q=${URLEncoder.encode(query, "UTF-8")}", token = token) { json ->
            json.optJSONArray("users").mapObjects { AdminUserSearchResult(it.optInt("id"), it.optString("name"), it.optString("username")) }
        }

    /** Statuses: NONE, PENDING_OUTGOING, PENDING_INCOMING, FRIENDS, BLOCKED_BY_ME, BLOCKED_BY_PEER. */
    suspend fun friendshipStatus(token: String, userId: Int): ApiResult<String> =
        call("/api/friends/$userId/status", token = token) { it.optString("status") }

    /** action: add, accept, cancel, remove or block; gives the new status. */
    suspend fun friendAction(token: String, userId: Int, action: String): ApiResult<String> =
        call("/api/friends/$userId/$action", "POST", JSONObject(), token) { it.optString("status") }

    /** action: accept or decline. */
    suspend fun answerDmRequest(token: String, id: Int, action: String): ApiResult<Unit> =
        call("/api/dm/requests/$id/$action", "POST", JSONObject(), token) { }

    /**
     * Authenticates with adminKey in the query string and sends no Authorization header.
     */
    suspend fun getAdminChannel(adminKey: String, channelId: Int): ApiResult<AdminChannel> =
        call("/api/admin/channels/$channelId?key=$adminKey", parse = ::adminChannel)

    suspend fun listChannelMembers(adminKey: String, channelId: Int): ApiResult<List<ChannelMemberEntry>> =
        call("/api/admin/channels/$channelId/members?key=$adminKey", parse = ::memberEntries)

    /**
     * Fills every login field from the reply; mcHintShown and mcHintText keep their defaults,
     * false and "".
     */
    fun loginResult(json: JSONObject) = LoginResult(
        accessToken = json.optString("access_token"),
        refreshToken = json.optString("refresh_token"),
        wsToken = json.optString("ws_token"),
        accessExpiresAt = json.optString("access_expires_at"),
        username = json.optString("username"),
        name = json.optString("name"),
        isVerified = json.optBoolean("is_verified"),
        locationText = json.optString("location_text"),
        needsLocation = json.optBoolean("needs_location"),
        message = json.optString("message"),
        role = json.optString("role"),
    )

    suspend fun profile(token: String): ApiResult<JSONObject> = call("/api/profile", token = token) { it }

    suspend fun updateProfile(token: String, payload: JSONObject): ApiResult<JSONObject> = call("/api/profile", "PUT", payload, token) { it }

    suspend fun deleteAvatar(token: String): ApiResult<JSONObject> = call("/api/profile/avatar", "DELETE", null, token) { it }

    /**
     * Arguments are passed by position, so their order follows CustomIdStatus's constructor; a
     * JSON null expire_at becomes Kotlin null.
     */
    private fun customId(json: JSONObject) = CustomIdStatus(
        json.optBoolean("can_set"), json.optBoolean("active"), json.optBoolean("lifetime"),
        json.optString("expire_at").takeUnless { json.isNull("expire_at") }, json.optString("code"),
    )

    suspend fun customIdStatus(token: String): ApiResult<CustomIdStatus> = call("/api/profile/custom-id", token = token, parse = ::customId)

    suspend fun setCustomId(token: String, code: String): ApiResult<CustomIdStatus> =
        call("/api/profile/custom-id", "PUT", JSONObject().put("code", code), token, ::customId)

    suspend fun publicAnnouncements(): ApiResult<List<AnnouncementItem>> = call("/api/public/announcements") { json ->
        json.optJSONArray("announcements").mapObjects { AnnouncementItem(it.optInt("id"), it.optString("title"), it.optString("body")) }
    }

    /**
     * Sends an empty JSON body, since POST must carry one.
     */
    suspend fun logout(token: String): ApiResult<JSONObject> = call("/api/auth/logout", "POST", JSONObject(), token) { it }
}
