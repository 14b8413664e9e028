/*
 * Exposes RakomApi.friendsList as a token-taking callable for PttManager.dmApiCall.
 */
package id.landefen.free

import id.landefen.free.net.RakomApi

internal class FriendsCountRequest {
    suspend operator fun invoke(token: String) = RakomApi.friendsList(token)
}
