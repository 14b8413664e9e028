/*
 * Fetches pending DM requests through PttManager.dmApiCall and, if the dialog is still showing,
 * puts request_count on the requests button.
 */
package id.landefen.free

import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult

internal class RequestsButtonUpdate(
    private val dialog: AlertDialog,
    private val requestsButton: TextView
) {
    suspend fun run() {
        when (val result = PttManager.dmApiCall(DmRequestsCountRequest()::invoke)) {
            is ApiResult.Success -> {
                // A missing or negative request_count becomes 0, which leaves the label unchanged,
                // just as an error does.
                val count = result.data.optInt("request_count", 0).coerceAtLeast(0)
                if (dialog.isShowing && count > 0) requestsButton.text = "Daftar Permintaan ($count)"
            }
            is ApiResult.Error -> {}
        }
    }
}
