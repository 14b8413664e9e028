package id.landefen.free

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** A row with a title and a subtitle; setActionSubtitle finds the subtitle by its tag. */
internal fun MainActivity.actionRow(title: String, onClick: () -> Unit) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10))
    setBackgroundResource(R.drawable.action_list_row_dark_bg)
    addView(TextView(context).apply { text = title; setTextColor(Color.WHITE); textSize = 16f })
    addView(TextView(context).apply { tag = "subtitle"; setTextColor(0xFFA9BDCF.toInt()); textSize = 13f })
    setOnClickListener { onClick() }
}

private fun MainActivity.divider() = View(this).apply {
    setBackgroundColor(0xFF2A3344.toInt())
    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
}

fun MainActivity.showProfileDialog() {
    val label = { size: Float -> TextView(this).apply { textSize = size; setTextColor(Color.WHITE); gravity = Gravity.CENTER } }
    val avatar = ImageView(this).apply { layoutParams = LinearLayout.LayoutParams(dpToPx(72), dpToPx(72)) }
    val initials = label(28f)
    val deletePhoto = TextView(this).apply { text = "Hapus foto"; setTextColor(0xFFFF5252.toInt()); gravity = Gravity.CENTER }
    val displayName = label(20f)
    val displayEmail = label(14f)
    val busy = label(13f).apply { text = "Memproses…"; visibility = View.GONE }
    val status = label(13f).apply { visibility = View.GONE }
    val customIdExpiry = label(13f).apply { visibility = View.GONE }
    val body = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setBackgroundColor(0xFF0F1117.toInt())
        setPadding(0, dpToPx(12), 0, dpToPx(12))
    }
    val dialog = AlertDialog.Builder(this).setView(android.widget.ScrollView(this).apply { addView(body) }).create()
    val rowName = actionRow("Nama") {}
    val rowBio = actionRow("Bio") {}
    val rowEmail = actionRow("Email") {}
    val dividerBeforeCustomId = divider()
    val rowCustomId = actionRow("ID khusus") {}
    listOf(
        avatar, initials, deletePhoto, displayName, displayEmail, customIdExpiry, busy, status,
        rowName, divider(), rowBio, divider(), rowEmail, dividerBeforeCustomId, rowCustomId, divider(),
        actionRow("Hubungkan perangkat") { DeviceCodeDialogs.showApprove(this, authViewModel, lifecycleScope) },
        divider(),
        actionRow("Perangkat POC tertaut") { DeviceCodeDialogs.showLinkedPocDevices(this, authViewModel, lifecycleScope) },
        divider(),
        actionRow("Keluar") {
            dialog.dismiss()
            powerOff()
            authViewModel.logout()
            showLoginDialog()
        },
    ).forEach { body.addView(it) }
    val job = lifecycleScope.launch {
        ProfileDialogLifecycle(
            this@showProfileDialog, avatar, initials, deletePhoto, displayName, displayEmail,
            rowName, rowBio, rowEmail, rowCustomId, dividerBeforeCustomId, customIdExpiry, busy, status,
        )(this)
    }
    dialog.setOnDismissListener { job.cancel() }
    dialog.show()
}
