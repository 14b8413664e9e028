/*
 * Receives each emitted channel member list and picks the member whose id equals targetId. It then
 * refreshes that member's latency text and colour, hands the device-status views to MainActivity,
 * and shows the formatted connection route.
 */
package id.landefen.free

import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView

import id.landefen.free.data.ChannelMember

import kotlinx.coroutines.flow.FlowCollector

internal class LiveMemberStatusCollector(
    private val latencyView: TextView,
    private val activity: MainActivity,
    private val networkIcon: ImageView,
    private val batteryIcon: ImageView,
    private val versionView: TextView,
    private val routeView: TextView,
    private val targetId: Int
) : FlowCollector<List<ChannelMember>> {
    override suspend fun emit(value: List<ChannelMember>) {
        val member = value.firstOrNull { it.id == targetId }
        // If the member is not in the list, latency becomes 0, so the placeholder and first colour
        // show, and the route is formatted from an empty string.
        val latency = member?.latencyMs ?: 0
        latencyView.text = if (latency > 0) "$latency ms" else "—"
        // For example, 80 ms takes the second colour, 180 ms the third, and 300 ms the last, while
        // 0 or less takes the first.
        latencyView.setTextColor(when {
            latency <= 0 -> Color.parseColor("#9AA0AA")
            latency <= 100 -> Color.parseColor("#43A047")
            latency <= 250 -> Color.parseColor("#FB8C00")
            else -> Color.parseColor("#E53935")
        })
        activity.applyMemberDeviceStatus(member, networkIcon, batteryIcon, versionView)
        routeView.text = activity.formatRoute(member?.connectionRoute ?: "")
    }
}
