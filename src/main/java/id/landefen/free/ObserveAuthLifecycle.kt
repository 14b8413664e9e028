/*
 * Starts one child coroutine per flow so that MainActivity keeps its screen, theme, status and
 * badges in step with auth, settings and PTT state. Each launch collects on its own, so a
 * collector that never completes does not hold up the others, and cancelling the receiver scope
 * stops them all.
 */
package id.landefen.free

import android.view.WindowManager
import id.landefen.free.data.PttManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

internal fun CoroutineScope.observeAuthLifecycle(activity: MainActivity) {
    launch { activity.collectAuthState() }
    launch { activity.collectLoggedInUser() }
    launch { activity.collectLocationRequired() }
    launch { activity.collectVerified() }
    launch { activity.collectUserProfile() }
    launch { activity.collectPublicAnnouncements() }
    launch {
        // The screen stays on if keep-on is set, or if keep-on-while-talking is set and
        // transmitting; for example, false, true, false clears the flag.
        combine(
            activity.authViewModel.keepScreenOn,
            activity.authViewModel.keepScreenOnWhileTalking,
            activity.pttViewModel.transmitActive,
        ) { always, whileTalking, talking -> always || (whileTalking && talking) }
            .collect { shouldKeep ->
                if (shouldKeep) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
    }
    launch {
        activity.authViewModel.lcdColor.collect {
            // The colour is stored even while disconnected, but it is applied at once only when
            // connected.
            activity.currentLcdColor = it
            if (activity.connected) activity.applyLcdColor(it)
        }
    }
    launch {
        activity.authViewModel.bodyTheme.collect {
            activity.applyBodyTheme(it)
        }
    }
    launch { activity.collectAuthExpired() }
    launch { activity.collectMembers() }
    launch { activity.pttViewModel.latencyMs.collect { activity.applyLatency(it) } }
    launch { activity.pttViewModel.pokes.collect { activity.updatePokeBadge(it) } }
    launch { activity.collectDmNotifications() }
    // The emitted value is ignored, and each change refreshes the whole TX status.
    launch { activity.pttViewModel.transmitActive.collect { activity.updateTxStatus() } }
    launch { PttManager.activeSpeaker.collect { activity.updateHeaderSpeaker() } }
    launch { activity.collectHardwarePttSettings() }
}
