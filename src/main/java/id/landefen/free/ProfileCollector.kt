/*
 * Renders each emitted user profile into the profile screen. It shows an avatar loaded from the
 * profile's path or, when there is none, initials from the name, plus the header name and email
 * and the subtitles of the name, bio and email rows. A null profile is shown with placeholder
 * texts and initials.
 */
package id.landefen.free

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import id.landefen.free.data.UserProfile
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileCollector(
    private val avatar: ImageView,
    private val initials: TextView,
    private val deletePhotoBtn: View,
    private val activity: MainActivity,
    private val displayName: TextView,
    private val displayEmail: TextView,
    private val rowName: View,
    private val rowBio: View,
    private val rowEmail: View
) : FlowCollector<UserProfile?> {
    override suspend fun emit(value: UserProfile?) {
        // A null profile or a null path both become empty, so both take the initials branch.
        val path = value?.avatarPath.orEmpty()
        if (path.isNotBlank()) {
            avatar.visibility = View.VISIBLE
            initials.visibility = View.GONE
            deletePhotoBtn.visibility = View.VISIBLE
            AvatarLoader.load(avatar, path, activity.lifecycleScope, false)
        } else {
            // Clears any image loaded for an earlier emission, since this branch loads none.
            avatar.setImageDrawable(null)
            initials.visibility = View.VISIBLE
            initials.text = activity.profileInitials(value?.name)
            deletePhotoBtn.visibility = View.GONE
        }
        // Blank values count as missing, and the header and the name row use different
        // placeholders for a missing name.
        val name = value?.name?.takeIf { it.isNotBlank() } ?: "Profil Pengguna"
        val email = value?.email?.takeIf { it.isNotBlank() } ?: "-"
        displayName.text = name
        displayEmail.text = email
        activity.setActionSubtitle(rowName, value?.name?.takeIf { it.isNotBlank() } ?: "Nama belum diatur")
        activity.setActionSubtitle(rowBio, value?.bio?.takeIf { it.isNotBlank() } ?: "Bio belum diatur")
        activity.setActionSubtitle(rowEmail, email)
    }
}
