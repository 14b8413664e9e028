package id.landefen.free

import id.landefen.free.net.AdminChannel
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

/**
 * speaker: ambil rincian satu channel lewat RakomApi.getAdminChannel.
 */
internal suspend fun speakerDetail(adminKey: String, channelId: Int): ApiResult<AdminChannel> =
    RakomApi.getAdminChannel(adminKey, channelId)
