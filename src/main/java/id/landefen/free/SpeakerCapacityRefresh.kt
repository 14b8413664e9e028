/*
 * Decides whether an open member dialog should offer a capacity-dependent button and show its
 * membership header. It loads the channel detail and then the roster for currentChannel, both
 * through PttManager.dmApiCall. It changes no view if either call fails or the dialog has closed.
 */
package id.landefen.free

import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import id.landefen.free.data.ChannelMember
import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

internal class SpeakerCapacityRefresh(
    private val dialog: AlertDialog,
    private val member: ChannelMember,
    private val capacityButton: TextView?,
    private val membershipHeader: TextView,
    private val targetHasMembership: Boolean,
    private val currentChannel: Int
) {
    suspend fun run() {
        val channelResult = PttManager.dmApiCall { token ->
            RakomApi.astechfieldChannelDetail(token, currentChannel)
        }
        val rosterResult = PttManager.dmApiCall { token ->
            RakomApi.astechfieldChannelRoster(token, currentChannel)
        }
        if (!dialog.isShowing || channelResult !is ApiResult.Success || rosterResult !is ApiResult.Success) return
        // A limit of 0 or less means the channel has no user cap; staff slots are always capped.
        val capacityAvailable = when (member.channelRole) {
            "user" -> channelResult.data.maxUsers <= 0 || rosterResult.data.size < channelResult.data.maxUsers
            "warga_channel" -> rosterResult.data.count { it.role == "staff_channel" } < channelResult.data.maxStaff
            else -> false
        }
        // Only the "user" and "warga_channel" roles can get the button. A user in a channel with
        // maxUsers 10 and 10 roster entries gets none, as does a warga_channel member when 2
        // staff_channel entries meet a maxStaff of 2.
        capacityButton?.visibility = if (capacityAvailable) View.VISIBLE else View.GONE
        // The header stays visible for a target that already has a membership, even with no
        // capacity left.
        membershipHeader.visibility = if (capacityAvailable || targetHasMembership) View.VISIBLE else View.GONE
    }
}
