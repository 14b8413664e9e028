package id.landefen.free

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi
import org.json.JSONObject

/**
 * The presence value is sent together with this chat's peerId.
 */
internal suspend fun DirectChatActivity.requestDmPresence(value: String): ApiResult<JSONObject> =
    RakomApi.dmPresence(value, peerId)
