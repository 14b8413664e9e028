/*
 * Builds the member, blacklist and messages dialogs for MainActivity. Each dialog's views are
 * created up front and then filled by coroutines in lifecycleScope. Server calls go through
 * PttManager.dmApiCall and return an ApiResult: an Error is shown as a toast through say, and a
 * Success updates the views. Long-lived collections, the live member status and the blacklist
 * content, are cancelled in each dialog's dismiss listener, while one-shot loads simply finish.
 * The member dialog shares a mutable target with its role button, so a role change is reflected in
 * later clicks without reopening the dialog.
 */
package id.landefen.free

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import id.landefen.free.data.ChannelMember
import id.landefen.free.data.PttManager
import id.landefen.free.net.AdminUserSearchResult
import id.landefen.free.net.ApiResult
import id.landefen.free.net.ChannelBanEntry
import id.landefen.free.net.RakomApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Maps the friendship status string from the server to the action that moves it on, e.g.
 * "PENDING_INCOMING" becomes "accept"; any other status maps to nothing.
 */
private val FRIEND_ACTIONS = mapOf("NONE" to "add", "PENDING_OUTGOING" to "cancel", "PENDING_INCOMING" to "accept", "FRIENDS" to "remove")
/**
 * Roles without an entry are shown by their raw name.
 */
private val ROLE_LABELS = mapOf("user" to "Pengguna", "warga_channel" to "Warga channel", "staff_channel" to "Staff channel", "owner" to "Pemilik")

private fun MainActivity.say(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

/**
 * The body is wrapped in a ScrollView so long lists stay reachable; the single button only closes
 * the dialog.
 */
private fun MainActivity.closableDialog(title: String, body: View) =
    AlertDialog.Builder(this).setTitle(title).setView(ScrollView(this).apply { addView(body) }).setPositiveButton("Tutup", null).create()

private fun MainActivity.openChat(peerId: Int) =
    startActivity(Intent(this, DirectChatActivity::class.java).putExtra(DirectChatActivity.EXTRA_PEER_ID, peerId))

/** A member of the current channel: live status, friendship, poke, chat, membership and the channel's blacklist. */
fun MainActivity.showMemberDialog(member: ChannelMember) {
    val channel = PttManager.channel.value
    // The caller's own role is looked up in the live member list; if the caller is not listed it
    // is null and canEdit is false.
    val selfRole = pttViewModel.members.value.firstOrNull { it.id == PttManager.selfUserId.value }?.channelRole
    val canEdit = selfRole == "owner" || selfRole == "staff_channel"
    val latency = note()
    val version = note()
    val route = note()
    fun icon(label: String) = ImageView(this).apply {
        contentDescription = label
        layoutParams = LinearLayout.LayoutParams(dpToPx(12), dpToPx(12)).apply { marginStart = dpToPx(8) }
    }
    val networkIcon = icon("Jaringan")
    val batteryIcon = icon("Baterai")
    val status = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        listOf(latency, networkIcon, batteryIcon).forEach { addView(it) }
    }
    val header = note()
    val capacity = action("").apply { visibility = View.GONE }
    val friendButton = action("Memuat…")
    val poke = action("Colek").apply { visibility = View.GONE }
    val message = action("Pesan")
    val blacklist = action("Daftar hitam")
    val dialog = closableDialog(member.name, form(status, version, route, header, capacity, friendButton, poke, message, blacklist))
    // A copy of the member whose channelRole is replaced after each successful role change; member
    // itself stays as passed in.
    var target = member
    fun showRole() {
        header.text = "Keanggotaan: ${ROLE_LABELS[target.channelRole] ?: target.channelRole}"
        // Paired with the click handler below: for "user" the button offers warga_channel, and for
        // any other role it offers staff_channel.
        capacity.text = if (target.channelRole == "user") "Jadikan warga channel" else "Jadikan staff channel"
    }
    fun refreshCapacity() = lifecycleScope.launch {
        // The button is handed over only when the caller may edit, otherwise null; the boolean is
        // true for every role but "user".
        SpeakerCapacityRefresh(dialog, target, capacity.takeIf { canEdit }, header, target.channelRole != "user", channel).run()
    }
    capacity.setOnClickListener {
        val next = if (target.channelRole == "user") "warga_channel" else "staff_channel"
        lifecycleScope.launch {
            // On success the local copy is updated, the labels are redrawn and the capacity check
            // runs again for the new role. For example, after user → warga_channel the button
            // offers staff_channel.
            when (val result = PttManager.dmApiCall { RakomApi.setChannelRole(it, channel, target.id, next) }) {
                is ApiResult.Success -> {
                    target = target.copy(channelRole = next)
                    showRole()
                    refreshCapacity()
                }
                is ApiResult.Error -> say(result.message)
            }
        }
    }
    friendButton.setOnClickListener {
        lifecycleScope.launch {
            // The status is fetched again at click time rather than read from the label; an Error
            // or an unknown status leaves action null, and only the refresh below runs.
            val action = FRIEND_ACTIONS[(PttManager.friendshipStatus(member.id) as? ApiResult.Success)?.data]
            if (action != null) {
                val result = PttManager.dmApiCall { RakomApi.friendAction(it, member.id, action) }
                if (result is ApiResult.Error) say(result.message)
            }
            // Runs after the action whether it succeeded or not, so the button always reflects the
            // server's current state.
            FriendActionUpdate(member, dialog, friendButton, this@showMemberDialog, poke).run()
        }
    }
    poke.setOnClickListener {
        PttManager.send("poke", "to" to member.id)
        say("Colekan terkirim ke ${member.name}")
    }
    message.setOnClickListener { openChat(member.id) }
    blacklist.setOnClickListener { showChannelBlacklistDialog(channel, canEdit) }
    // Keeps status, version and route current while the dialog is open; the job is cancelled on
    // dismiss so it does not outlive the views.
    val live = lifecycleScope.launch {
        pttViewModel.members.collect(LiveMemberStatusCollector(latency, this@showMemberDialog, networkIcon, batteryIcon, version, route, member.id))
    }
    dialog.setOnDismissListener { live.cancel() }
    // The dialog is shown before the role labels and the asynchronous loads fill it, so it opens
    // at once with placeholder text.
    dialog.show()
    showRole()
    lifecycleScope.launch { FriendActionUpdate(member, dialog, friendButton, this@showMemberDialog, poke).run() }
    refreshCapacity()
}

/** Searches users to ban in the channel and lists its bans; read-only for those who may not edit it. */
fun MainActivity.showChannelBlacklistDialog(number: Int, canEdit: Boolean) {
    val container = form()
    val search = EditText(this).apply {
        hint = "Cari pengguna"
        setSingleLine(true)
        visibility = if (canEdit) View.VISIBLE else View.GONE
    }
    val content = MutableStateFlow(emptyList<AdminUserSearchResult>() to emptyList<ChannelBanEntry>())
    val dialog = closableDialog("Daftar hitam", form(search, container))
    var loading: Job? = null
    // Each call cancels the previous load first, so an older, slower request is stopped before the
    // new one starts.
    fun load(query: String) {
        loading?.cancel()
        loading = lifecycleScope.launch {
            // An empty query skips the search and lists only the bans; a failed call yields an
            // empty list instead of an error message.
            val users = if (query.isEmpty()) emptyList() else (PttManager.dmApiCall { RakomApi.searchUsers(it, query) } as? ApiResult.Success)?.data.orEmpty()
            val bans = (PttManager.dmApiCall { RakomApi.channelBans(it, number) } as? ApiResult.Success)?.data.orEmpty()
            // Publishing both lists as one pair lets the collector redraw users and bans together.
            content.value = users to bans
        }
    }
    // Every edit reloads with the trimmed text, so typing only spaces counts as an empty query.
    search.doAfterTextChanged { load(it.toString().trim()) }
    val job = lifecycleScope.launch { content.collect(ChannelBlacklistCollector(container, canEdit, this@showChannelBlacklistDialog, number)) }
    dialog.setOnDismissListener { job.cancel() }
    dialog.show()
    // The first load lists the bans before anything is typed.
    load("")
}

/** The messages menu: friends and message requests, each with its count; opening it clears the poke badge. */
fun MainActivity.showMessagesDialog() {
    // Reset before anything loads, so the badge is cleared even if the counts fail.
    pttViewModel.pokes.value = 0
    val friendsButton = action("Daftar Teman")
    val requestsButton = action("Daftar Permintaan")
    val dialog = closableDialog("Pesan", form(friendsButton, requestsButton))
    friendsButton.setOnClickListener { showFriendsList() }
    requestsButton.setOnClickListener { showRequestsList() }
    dialog.show()
    // The two counts load independently; either may finish first.
    lifecycleScope.launch { FriendsButtonUpdate(dialog, friendsButton).run() }
    lifecycleScope.launch { RequestsButtonUpdate(dialog, requestsButton).run() }
}

private fun MainActivity.showFriendsList() = lifecycleScope.launch {
    val result = PttManager.dmApiCall { RakomApi.friendsList(it) }
    // On error no dialog opens; only the toast appears.
    if (result is ApiResult.Error) return@launch say(result.message)
    val items = (result as ApiResult.Success).data.optJSONArray("items")
    val list = form()
    // Created before the rows so each row's click can dismiss it before opening the chat.
    val dialog = closableDialog("Daftar Teman", list)
    // A missing "items" array counts as zero, so the !! below is reached only when items is
    // non-null.
    for (i in 0 until (items?.length() ?: 0)) {
        val friend = items!!.getJSONObject(i)
        list.addView(actionRow(friend.optString("name")) { dialog.dismiss(); openChat(friend.optInt("id")) })
    }
    if (list.childCount == 0) list.addView(note("Belum ada teman."))
    dialog.show()
}

private fun MainActivity.showRequestsList() = lifecycleScope.launch {
    val result = PttManager.dmApiCall { RakomApi.dmRequests(it) }
    if (result is ApiResult.Error) return@launch say(result.message)
    val items = (result as ApiResult.Success).data.optJSONArray("items")
    val list = form()
    for (i in 0 until (items?.length() ?: 0)) {
        val request = items!!.getJSONObject(i)
        val row = LinearLayout(this@showRequestsList).apply { gravity = Gravity.CENTER_VERTICAL }
        // A weight of 1 with zero width gives the name all the space left over, which pushes both
        // buttons to the end of the row.
        row.addView(note(request.optString("from_name")).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
        listOf("Terima" to "accept", "Tolak" to "decline").forEach { (label, answer) ->
            row.addView(action(label).apply {
                setOnClickListener {
                    lifecycleScope.launch {
                        // Accepting and declining both remove the row on success; on error the row
                        // stays so the answer can be retried.
                        when (val r = PttManager.dmApiCall { RakomApi.answerDmRequest(it, request.optInt("id"), answer) }) {
                            is ApiResult.Success -> list.removeView(row)
                            is ApiResult.Error -> say(r.message)
                        }
                    }
                }
            })
        }
        list.addView(row)
    }
    if (list.childCount == 0) list.addView(note("Tidak ada permintaan."))
    closableDialog("Daftar Permintaan", list).show()
}
