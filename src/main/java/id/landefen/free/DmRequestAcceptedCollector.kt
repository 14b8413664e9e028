/*
 * Handles a DM request acceptance from this chat's peer by clearing the pending flag, redrawing
 * the banner and loading history.
 */
package id.landefen.free

import id.landefen.free.data.PttManager
import kotlinx.coroutines.flow.FlowCollector

internal class DmRequestAcceptedCollector(
    private val activity: DirectChatActivity
) : FlowCollector<PttManager.DmRequestAcceptedEvent> {
    override suspend fun emit(ev: PttManager.DmRequestAcceptedEvent) {
        // The pending check makes any repeated acceptance after the first one a no-op.
        if (ev.by == activity.peerId && activity.outgoingRequestPending) {
            activity.outgoingRequestPending = false
            activity.applyBanner()
            activity.loadHistory()
        }
    }
}
