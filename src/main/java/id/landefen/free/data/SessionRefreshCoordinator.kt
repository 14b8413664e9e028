/*
 * Refreshes the stored session one caller at a time: refresh reads the refresh token from
 * UserDataStore, calls RakomApi.refresh, saves the new tokens only when both are non-blank, and
 * maps error codes to a Permanent or Transient Outcome.
 */
package id.landefen.free.data

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object SessionRefreshCoordinator {
    /**
     * Held for the whole refresh, so concurrent callers run in turn and each reads the tokens
     * stored by the previous one.
     */
    private val mutex = Mutex()
    private val permanentCodes = setOf(
        "SESSION_REVOKED",
        "SESSION_REPLACED",
        "SESSION_INVALID",
        "SESSION_EXPIRED",
        "ACCOUNT_BANNED",
        "USER_DELETED",
    )

    sealed class Outcome {
        data object Success : Outcome()
        data class Permanent(val code: String, val message: String) : Outcome()
        data class Transient(val message: String) : Outcome()
    }

    suspend fun refresh(store: UserDataStore): Outcome = mutex.withLock {
        val refreshToken = store.getRefreshToken()
        // A null or blank token returns the Permanent code SESSION_MISSING without a network call.
        if (refreshToken.isNullOrBlank()) {
            return@withLock Outcome.Permanent("SESSION_MISSING", "Sesi tidak tersedia.")
        }
        when (val result = RakomApi.refresh(refreshToken)) {
            is ApiResult.Success -> {
                val accessToken = result.data.accessToken
                val nextRefreshToken = result.data.refreshToken
                // A success with either token blank counts as Transient and leaves the store
                // unchanged.
                if (accessToken.isBlank() || nextRefreshToken.isBlank()) {
                    Outcome.Transient("Respons token server belum lengkap.")
                } else {
                    store.updateTokens(result.data)
                    Outcome.Success
                }
            }
            is ApiResult.Error -> {
                // A null code falls through to Transient, and uppercasing lets "session_expired"
                // count as Permanent.
                val code = result.code.orEmpty().uppercase()
                if (code in permanentCodes) {
                    Outcome.Permanent(code, result.message)
                } else {
                    Outcome.Transient(result.message)
                }
            }
        }
    }
}
