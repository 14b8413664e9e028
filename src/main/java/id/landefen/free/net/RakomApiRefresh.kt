/*
 * Posts the refresh token and maps the reply to an ApiResult: a transport failure gives a network
 * error, a successful JSON body gives a LoginResult with new tokens, and anything else gives an
 * error with status and code.
 */
package id.landefen.free.net

import org.json.JSONObject

/** Exchanges the refresh token for a new set of tokens. */
internal class RakomApiRefresh(private val refreshToken: String) {
    suspend fun refresh(): ApiResult<LoginResult> {
        val payload = JSONObject().put("refresh_token", refreshToken)
        return when (val raw = RakomApi.postJson("https://backend.example/api/refresh", payload)) {
            is RakomApi.RawResponse.Failure -> ApiResult.Error(raw.message, isNetworkError = true)
            is RakomApi.RawResponse.Body -> {
                val json = raw.json
                // A success status whose body did not parse as JSON still falls to the error
                // branch.
                if (raw.isSuccess && json != null) {
                    // Only the token fields come from the reply, and optString turns a missing key
                    // into empty text.
                    ApiResult.Success(LoginResult(
                        message = "",
                        role = "",
                        mcHintShown = true,
                        mcHintText = "",
                        accessToken = json.optString("access_token"),
                        refreshToken = json.optString("refresh_token"),
                        wsToken = json.optString("ws_token"),
                        accessExpiresAt = json.optString("access_expires_at"),
                    ))
                } else {
                    // code is null when the body has no code or it is blank.
                    ApiResult.Error(
                        RakomApi.extractError(json, raw.code),
                        isAuthExpired = raw.code == 401,
                        statusCode = raw.code,
                        code = json?.optString("code")?.takeIf { it.isNotBlank() },
                    )
                }
            }
        }
    }
}
