package id.landefen.free

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi
import org.json.JSONObject

/**
 * Reads the presence of this chat's peer with the token that PttManager.dmApiCall supplies.
 */
internal suspend fun DirectChatActivity.requestDmPresence(token: String): ApiResult<JSONObject> =
    RakomApi.dmPresence(token, peerId)
