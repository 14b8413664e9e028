/*
 * Turns incoming direct messages into notifications while MainActivity collects them. A message is
 * dropped if its chat is on screen, if notifications are turned off in authViewModel, or on
 * Android 13 and later if POST_NOTIFICATIONS is not granted. The peer id serves as both
 * notification id and request code, so a newer message from the same peer replaces the earlier
 * notification. Tapping the notification opens DirectChatActivity for that peer.
 */
package id.landefen.free

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import id.landefen.free.data.PttManager

/** A message for a chat that is not open becomes a notification that opens that chat. */
@SuppressLint("MissingPermission")
internal suspend fun MainActivity.collectDmNotifications() {
    PttManager.dmIncoming.collect { inc ->
        if (inc.peerId == DirectChatActivity.openPeerId || !authViewModel.dmNotificationsEnabled.value) return@collect
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return@collect
        val manager = NotificationManagerCompat.from(this)
        // Creating a channel that already exists leaves it as it is, so this call runs before
        // every notification without side effects.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder("dm", NotificationManagerCompat.IMPORTANCE_HIGH).setName("Pesan langsung").build()
        )
        val open = Intent(this, DirectChatActivity::class.java).putExtra(DirectChatActivity.EXTRA_PEER_ID, inc.peerId)
        // The notification shows the body for text messages and a fixed label for voice messages.
        // Auto-cancel removes the notification once it is tapped.
        manager.notify(
            inc.peerId,
            NotificationCompat.Builder(this, "dm").setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Pesan baru")
                .setContentText(if (inc.messageType == "voice") "Pesan suara" else inc.body).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, inc.peerId, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .build()
        )
    }
}
