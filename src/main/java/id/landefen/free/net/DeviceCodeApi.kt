/*
 * Runs a device-code sign-in flow and manages linked devices over HTTPS, turning each OkHttp
 * callback into a suspending call that resumes with an ApiResult. A new device calls create to get
 * a code and a device token, then polls with that token until the server stops answering 202 and
 * returns a session, or calls cancel to abandon it. A device that is already signed in passes its
 * bearer token to inspect the code and then approve it. Every request shares one client, and each
 * call resumes its coroutine at most once, whether it succeeds, fails or is cancelled.
 */
package id.landefen.free.net

import id.landefen.free.data.DeviceInfo
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object DeviceCodeApi {
    /**
     * Device-code paths are appended under /api/auth/device-code/ by post; the linked-device calls
     * build their own URLs under /api/profile/linked-poc-devices.
     */
    private const val BASE_URL = "https://service.example"

    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * Built once when the object is first used, with a 15 second connect timeout and a 20 second
     * read timeout; the builder goes through TlsCompat.apply before build.
     */
    private val client = TlsCompat.apply(
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS),
    )
        .build()

    /**
     * The same androidId is sent under both android_id and device_id, and the label joins brand
     * and model with a space. Transport and HTTP errors are mapped by post; this parser only
     * judges a 2xx JSON reply.
     */
    suspend fun create(
        info: DeviceInfo,
        clientKind: String,
    ): ApiResult<DeviceCodeChallenge> = post(
        path = "create",
        payload = JSONObject()
            .put("android_id", info.androidId)
            .put("device_id", info.androidId)
            .put("device_label", "${info.brand} ${info.model}")
            .put("client_kind", clientKind),
    ) { json, _ ->
        val code = json.optString("code")
        val token = json.optString("device_token")
        // A missing key reads as an empty string, so an absent code or token fails here as well;
        // the accepted lengths are exactly 6 and 64.
        if (code.length != 6 || token.length != 64) {
            ApiResult.Error("Kode dari server tidak valid.")
        } else {
            // A missing expires_in becomes 300 and is clamped into 1..300, so 900 becomes 300 and
            // 0 becomes 1; a missing interval becomes 3 and anything lower is raised to 3, so 1
            // becomes 3.
            ApiResult.Success(
                DeviceCodeChallenge(
                    code = code,
                    deviceToken = token,
                    expiresIn = json.optInt("expires_in", 300).coerceIn(1, 300),
                    interval = json.optInt("interval", 3).coerceAtLeast(3),
                ),
            )
        }
    }

    /**
     * A 202 reply means the code is not yet approved and yields Success(null), so the caller keeps
     * polling; any other 2xx must carry a usable session.
     */
    suspend fun poll(secret: String): ApiResult<LoginResult?> = post(
        path = "poll",
        payload = JSONObject().put("device_token", secret),
    ) { json, code ->
        if (code == 202) return@post ApiResult.Success(null)

        // Absent string fields become empty strings and absent flags become false, so only the
        // check below can reject the session.
        val session = LoginResult(
            username = json.optString("username"),
            name = json.optString("name"),
            isVerified = json.optBoolean("is_verified"),
            locationText = json.optString("location_text"),
            accessToken = json.optString("access_token"),
            refreshToken = json.optString("refresh_token"),
            wsToken = json.optString("ws_token"),
            accessExpiresAt = json.optString("access_expires_at"),
            needsLocation = json.optBoolean("needs_location"),
        )
        // Only the access and refresh tokens are required; wsToken, name or accessExpiresAt may
        // still be empty in a successful result.
        if (session.accessToken.isBlank() || session.refreshToken.isBlank()) {
            ApiResult.Error("Sesi dari server tidak valid.")
        } else {
            ApiResult.Success(session)
        }
    }

    /**
     * Sent with the signed-in user's bearer token; the server's request_id is later echoed back by
     * approve.
     */
    suspend fun inspect(
        token: String,
        code: String,
    ): ApiResult<DeviceCodePreview> = post(
        path = "inspect",
        token = token,
        payload = JSONObject().put("code", code),
    ) { json, _ ->
        val requestId = json.optString("request_id")
        // The request id must be exactly 64 characters. The code, label and kind are passed
        // through unchecked and may be empty.
        if (requestId.length != 64) {
            return@post ApiResult.Error("Permintaan perangkat tidak valid.")
        }
        ApiResult.Success(
            DeviceCodePreview(
                requestId = requestId,
                code = json.optString("code"),
                deviceLabel = json.optString("device_label"),
                clientKind = json.optString("client_kind"),
            ),
        )
    }

    /**
     * Echoes the code and request id from the preview; the reply is ignored, but post still needs
     * a 2xx body that parses as a JSON object, so an empty body returns an Error.
     */
    suspend fun approve(
        token: String,
        preview: DeviceCodePreview,
    ): ApiResult<Unit> = post(
        path = "approve",
        token = token,
        payload = JSONObject()
            .put("code", preview.code)
            .put("request_id", preview.requestId),
    ) { _, _ -> ApiResult.Success(Unit) }

    /**
     * Same as the two-argument approve but also sends device_name trimmed; a blank name is sent as
     * an empty string.
     */
    suspend fun approve(
        token: String,
        preview: DeviceCodePreview,
        deviceName: String,
    ): ApiResult<Unit> = post(
        path = "approve",
        token = token,
        payload = JSONObject()
            .put("code", preview.code)
            .put("request_id", preview.requestId)
            .put("device_name", deviceName.trim()),
    ) { _, _ -> ApiResult.Success(Unit) }

    /** Daftar POC tertaut. */
    suspend fun linkedPocDevices(token: String): ApiResult<List<LinkedPocDevice>> =
        suspendCancellableCoroutine { continuation ->
            val request = Request.Builder()
                .url("$BASE_URL/api/profile/linked-poc-devices")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            // Unlike the device-code calls this is a GET with a bearer token, parsed inline rather
            // than through post.
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the HTTP call; OkHttp then reports onFailure, which
            // the isActive check below ignores.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The guard stops a second resume after cancellation, which would otherwise
                    // throw.
                    if (continuation.isActive) continuation.resume(
                        ApiResult.Error(
                            "Periksa koneksi internet lalu coba lagi.",
                            isNetworkError = true,
                        ),
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response after the body has been read once as a string; a
                    // body that is missing or not a JSON object gives null.
                    response.use {
                        val json = runCatching {
                            JSONObject(response.body?.string().orEmpty())
                        }.getOrNull()
                        val result = if (response.isSuccessful && json != null) {
                            // A missing devices array yields an empty list, entries that are not
                            // objects are skipped, and a missing channel becomes -1.
                            val array = json.optJSONArray("devices")
                            val devices = buildList {
                                if (array != null) for (index in 0 until array.length()) {
                                    val item = array.optJSONObject(index) ?: continue
                                    add(
                                        LinkedPocDevice(
                                            id = item.optString("id"),
                                            name = item.optString("name"),
                                            online = item.optBoolean("online"),
                                            channel = item.optInt("channel", -1),
                                            lastUsedAt = item.optString("lastUsedAt"),
                                        ),
                                    )
                                }
                            }
                            ApiResult.Success(devices)
                        } else {
                            // The server's error text is used when it is non-blank; otherwise a
                            // fixed message. Only the status code is set, not the rate-limit or
                            // server-error flags.
                            ApiResult.Error(
                                json?.optString("error")?.takeIf(String::isNotBlank)
                                    ?: "Gagal memuat perangkat tertaut.",
                                statusCode = response.code,
                            )
                        }
                        if (continuation.isActive) continuation.resume(result)
                    }
                }
            })
        }

    /**
     * The trimmed session id goes into the URL path and the trimmed name into a PATCH body.
     */
    suspend fun renameLinkedPocDevice(
        token: String,
        sessionId: String,
        name: String,
    ): ApiResult<Unit> = suspendCancellableCoroutine { continuation ->
        val request = Request.Builder()
            .url("$BASE_URL/api/profile/linked-poc-devices/${sessionId.trim()}")
            .header("Authorization", "Bearer $token")
            .patch(
                JSONObject().put("name", name.trim()).toString()
                    .toRequestBody(jsonType),
            )
            .build()
        val call = client.newCall(request)
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (continuation.isActive) continuation.resume(
                    ApiResult.Error(
                        "Periksa koneksi internet lalu coba lagi.",
                        isNetworkError = true,
                    ),
                )
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val json = runCatching {
                        JSONObject(response.body?.string().orEmpty())
                    }.getOrNull()
                    // A 2xx reply still needs a body that parses as a JSON object, so an empty
                    // success body is reported as an Error.
                    val result = if (response.isSuccessful && json != null) {
                        ApiResult.Success(Unit)
                    } else {
                        ApiResult.Error(
                            json?.optString("error")?.takeIf(String::isNotBlank)
                                ?: "Gagal mengganti nama POC.",
                            statusCode = response.code,
                        )
                    }
                    if (continuation.isActive) continuation.resume(result)
                }
            }
        })
    }

    /**
     * Sends a DELETE to the same per-session URL that rename uses, with no body.
     */
    suspend fun revokeLinkedPocDevice(
        token: String,
        sessionId: String,
    ): ApiResult<Unit> = suspendCancellableCoroutine { continuation ->
        val request = Request.Builder()
            .url("$BASE_URL/api/profile/linked-poc-devices/${sessionId.trim()}")
            .header("Authorization", "Bearer $token")
            .delete()
            .build()
        val call = client.newCall(request)
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (continuation.isActive) continuation.resume(
                    ApiResult.Error(
                        "Periksa koneksi internet lalu coba lagi.",
                        isNetworkError = true,
                    ),
                )
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val json = runCatching {
                        JSONObject(response.body?.string().orEmpty())
                    }.getOrNull()
                    // As with rename, success needs both a 2xx status and a JSON object body.
                    val result = if (response.isSuccessful && json != null) {
                        ApiResult.Success(Unit)
                    } else {
                        ApiResult.Error(
                            json?.optString("error")?.takeIf(String::isNotBlank)
                                ?: "Gagal melepas perangkat.",
                            statusCode = response.code,
                        )
                    }
                    if (continuation.isActive) continuation.resume(result)
                }
            }
        })
    }

    /**
     * Sends the same device token as poll; any 2xx JSON reply counts as success.
     */
    suspend fun cancel(secret: String): ApiResult<Unit> = post(
        path = "cancel",
        payload = JSONObject().put("device_token", secret),
    ) { _, _ -> ApiResult.Success(Unit) }

    /**
     * Shared helper for the device-code endpoints: POSTs the JSON payload, and hands parse the
     * body and status code only when the status is 2xx and the body is a JSON object.
     */
    private suspend fun <T> post(
        path: String,
        payload: JSONObject,
        token: String? = null,
        parse: (JSONObject, Int) -> ApiResult<T>,
    ): ApiResult<T> = suspendCancellableCoroutine { continuation ->
        val request = Request.Builder()
            .url("$BASE_URL/api/auth/device-code/$path")
            .post(payload.toString().toRequestBody(jsonType))
            .apply {
                // create, poll and cancel send no Authorization header; inspect and approve send
                // the bearer token.
                if (token != null) header("Authorization", "Bearer $token")
            }
            .build()
        // Same cancellation and single-resume handling as the linked-device calls.
        val call = client.newCall(request)
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (continuation.isActive) continuation.resume(
                    ApiResult.Error(
                        "Periksa koneksi internet lalu coba lagi.",
                        isNetworkError = true,
                    ),
                )
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val text = response.body?.string().orEmpty()
                    val json = runCatching { JSONObject(text) }.getOrNull()
                    val result = if (response.isSuccessful && json != null) {
                        // The status code goes to parse so that poll can treat 202 as pending.
                        parse(json, response.code)
                    } else {
                        // Errors are sorted by status: 429 or 402 sets isRateLimited, 500 and
                        // above sets isServerError, and a 404 sets neither. A 2xx reply whose body
                        // is not JSON also ends here, with its 2xx code.
                        ApiResult.Error(
                            json?.optString("error")?.takeIf(String::isNotBlank) ?: "Terjadi kesalahan pada server.",
                            isRateLimited = response.code == 429 || response.code == 402,
                            isServerError = response.code >= 500,
                            statusCode = response.code,
                        )
                    }
                    if (continuation.isActive) continuation.resume(result)
                }
            }
        })
    }
}
