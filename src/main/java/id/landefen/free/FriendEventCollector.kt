/*
 * Applies friendship updates for this chat's peer. It marks the friendship as confirmed, counts
 * only the status "FRIENDS" as friends, redraws the banner, and shows a toast for any other
 * status.
 */
package id.landefen.free

import id.landefen.free.data.PttManager
import kotlinx.coroutines.flow.FlowCollector

internal class FriendEventCollector(
    private val activity: DirectChatActivity
) : FlowCollector<PttManager.FriendEvent> {
    override suspend fun emit(event: PttManager.FriendEvent) {
        if (event.peerId != activity.peerId) return
        activity.friendshipConfirmed = true
        activity.areFriends = event.status == "FRIENDS"
        activity.applyBanner()
        if (!activity.areFriends) {
            activity.toast("Kalian sudah tidak berteman. Pengiriman pesan dinonaktifkan.")
        }
    }
}
