/*
 * Fetches the friends list through PttManager.dmApiCall and, if the dialog is still showing, puts
 * the number of listed friends on the friends button.
 */
package id.landefen.free

import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult

internal class FriendsButtonUpdate(
    private val dialog: AlertDialog,
    private val friendsButton: TextView
) {
    suspend fun run() {
        when (val result = PttManager.dmApiCall(FriendsCountRequest()::invoke)) {
            is ApiResult.Success -> {
                // A missing "items" array counts as 0, and a count of 0, like an error, leaves the
                // existing label untouched.
                val count = result.data.optJSONArray("items")?.length()?.coerceAtLeast(0) ?: 0
                if (dialog.isShowing && count > 0) friendsButton.text = "Daftar Teman ($count)"
            }
            is ApiResult.Error -> {}
        }
    }
}
