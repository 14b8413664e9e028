/*
 * Marks every one of the user's own messages as read when a read event comes from this chat's
 * peer; read events from anyone else are ignored.
 */
package id.landefen.free

import id.landefen.free.data.PttManager
import kotlinx.coroutines.flow.FlowCollector

internal class DmReadCollector(
    private val activity: DirectChatActivity
) : FlowCollector<PttManager.DmReadEvent> {
    override suspend fun emit(ev: PttManager.DmReadEvent) {
        if (ev.by == activity.peerId) {
            activity.adapter.markAllMineRead()
        }
    }
}
