/*
 * Fetches one member's friendship status and reflects it on an open dialog's friend-action and
 * poke buttons. Each write checks that the dialog is still showing, since the lookup suspends and
 * the dialog may close meanwhile.
 */
package id.landefen.free

import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import id.landefen.free.data.ChannelMember
import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult

internal class FriendActionUpdate(
    private val member: ChannelMember,
    private val dialog: AlertDialog,
    private val friendActionButton: TextView,
    private val activity: MainActivity,
    private val pokeButton: TextView
) {
    suspend fun run() {
        when (val friendship = PttManager.friendshipStatus(member.id)) {
            is ApiResult.Success -> if (dialog.isShowing) {
                friendActionButton.text = activity.friendshipActionLabel(friendship.data)
                // Both blocked states disable the button; any other status leaves it clickable.
                friendActionButton.isEnabled = friendship.data != "BLOCKED_BY_ME" && friendship.data != "BLOCKED_BY_PEER"
                pokeButton.visibility = if (friendship.data == "FRIENDS") View.VISIBLE else View.GONE
            }
            is ApiResult.Error -> if (dialog.isShowing) {
                // On error the button falls back to the add-friend label and stays enabled, while
                // poke visibility is left untouched.
                friendActionButton.text = "Tambahkan sebagai Teman"
                friendActionButton.isEnabled = true
            }
        }
    }
}
