package id.landefen.free

import android.app.Dialog
import kotlinx.coroutines.delay

class ChannelsRefreshJob(private val dialog: Dialog, private val activity: MainActivity) {
    suspend fun run() {
        // Re-request the channel list every 4 seconds while the dialog stays open
        while (dialog.isShowing) {
            delay(4000L)
            // This is checked again after the delay so no request goes out if the dialog closed
            // during the wait.
            if (dialog.isShowing) {
                activity.pttViewModel.requestChannelsList()
            }
        }
    }
}
