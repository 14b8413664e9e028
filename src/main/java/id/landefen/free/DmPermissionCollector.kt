/*
 * Derives DM send rights from each emitted set of denied permission keys: sending needs
 * entitlement and no "dm" entry in the set, then the banner is redrawn.
 */
package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

internal class DmPermissionCollector(
    private val activity: DirectChatActivity
) : FlowCollector<Set<String>> {
    override suspend fun emit(denied: Set<String>) {
        activity.dmPermissionDenied = denied.contains("dm")
        activity.canSendDm = activity.dmEntitled && !activity.dmPermissionDenied
        activity.applyBanner()
    }
}
