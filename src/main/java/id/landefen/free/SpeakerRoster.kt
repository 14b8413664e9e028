package id.landefen.free

import id.landefen.free.net.ApiResult
import id.landefen.free.net.ChannelMemberEntry
import id.landefen.free.net.RakomApi

/**
 * speaker: roster anggota satu channel lewat RakomApi.listChannelMembers.
 */
internal suspend fun speakerRoster(adminKey: String, channelId: Int): ApiResult<List<ChannelMemberEntry>> =
    RakomApi.listChannelMembers(adminKey, channelId)
