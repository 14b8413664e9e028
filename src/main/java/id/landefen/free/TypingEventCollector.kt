/*
 * Shows this chat's peer as typing for at most five seconds per typing event. Each new event
 * cancels the running timeout and starts a new one.
 */
package id.landefen.free

import androidx.lifecycle.lifecycleScope
import id.landefen.free.data.PttManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class TypingEventCollector(
    private val activity: DirectChatActivity
) : FlowCollector<PttManager.DmTypingEvent> {
    override suspend fun emit(ev: PttManager.DmTypingEvent) {
        if (ev.peerId != activity.peerId) return
        activity.peerTypingTimeoutJob?.cancel()
        // A typing signal counts only while the radio is connected and the peer is online, and a
        // stop event clears it at once.
        activity.peerTyping = ev.typing && activity.radioConnected && activity.peerOnline
        activity.updateSubtitle()
        if (activity.peerTyping) {
            activity.peerTypingTimeoutJob = activity.lifecycleScope.launch {
                delay(5_000)
                activity.peerTyping = false
                activity.updateSubtitle()
            }
        }
    }
}
