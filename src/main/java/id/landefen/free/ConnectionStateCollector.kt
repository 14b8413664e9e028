/*
 * Turns each connection state into a connected flag on the activity and acts only when that flag
 * changes. On disconnect it stops local and peer typing and cancels any voice recording, and in
 * both directions it redraws the banner and subtitle.
 */
package id.landefen.free

import id.landefen.free.data.PttConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(
    private val activity: DirectChatActivity
) : FlowCollector<PttConnectionState> {
    override suspend fun emit(state: PttConnectionState) {
        val connected = state == PttConnectionState.CONNECTED
        // Any state other than CONNECTED counts as disconnected, so moving between two such states
        // returns here with no effect.
        if (connected == activity.radioConnected) return
        activity.radioConnected = connected
        if (!connected) {
            activity.stopLocalTyping()
            activity.peerTypingTimeoutJob?.cancel()
            activity.peerTyping = false
            activity.cancelVoiceRecording("Koneksi radio terputus. Rekaman dibatalkan.")
        }
        activity.applyBanner()
        activity.updateSubtitle()
    }
}
