/*
 * Adds each incoming DM from this chat's peer to the adapter as a received message and scrolls to
 * the end. The chat is marked read only when the activity is resumed.
 */
package id.landefen.free

import androidx.lifecycle.Lifecycle
import id.landefen.free.data.PttManager
import kotlinx.coroutines.flow.FlowCollector

internal class IncomingDmCollector(
    private val activity: DirectChatActivity
) : FlowCollector<PttManager.DmIncoming> {
    override suspend fun emit(inc: PttManager.DmIncoming) {
        if (inc.peerId != activity.peerId) return
        // A positive id already in the adapter is dropped as a duplicate, while an id of zero or
        // below is always added because it cannot be matched.
        if (inc.id > 0 && activity.adapter.hasMessageId(inc.id)) return
        activity.adapter.add(
            DirectChatActivity.Msg(
                id = inc.id,
                mine = false,
                body = inc.body,
                createdAt = inc.createdAt,
                type = activity.normalizedMessageType(inc.messageType),
                mediaUrl = inc.mediaUrl,
                mediaMime = inc.mediaMime,
                mediaDurationMs = inc.mediaDurationMs,
                mediaId = inc.mediaId,
                replyToId = inc.replyToId,
                replyToBody = inc.replyToBody,
                replyToSenderName = inc.replyToSenderName,
                replyToType = inc.replyToType
            )
        )
        activity.scrollToLastMessage()
        // Messages that arrive while the activity is not resumed are still shown but are not
        // marked read here.
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            activity.markRead()
        }
    }
}
