/*
 * Stores each emitted channel as the activity's own and sets sameChannel only when the peer is
 * online on that channel, then refreshes the subtitle.
 */
package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

internal class ChannelCollector(
    private val activity: DirectChatActivity
) : FlowCollector<Int> {
    override suspend fun emit(channel: Int) {
        activity.myChannel = channel
        activity.sameChannel = activity.peerOnline && activity.peerChannel == channel
        activity.updateSubtitle()
    }
}
