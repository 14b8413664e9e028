package id.landefen.free.net

sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()

    /** statusCode is the HTTP status; code is the server's error code, such as SESSION_REVOKED. */
    data class Error(
        val message: String,
        val isNetworkError: Boolean = false,
        val isRateLimited: Boolean = false,
        val isServerError: Boolean = false,
        val isAuthExpired: Boolean = false,
        val statusCode: Int? = null,
        val code: String? = null,
    ) : ApiResult<Nothing>()
}
