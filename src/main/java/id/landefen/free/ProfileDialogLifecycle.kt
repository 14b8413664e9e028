/*
 * Keeps the profile dialog in step with three AuthViewModel flows: the user profile, the custom ID
 * status and the result of profile actions. invoke launches one collector per flow in the given
 * scope, and each collector writes only to its own views, so they run independently and stop when
 * that scope is cancelled. Rendering of the profile itself is handed to ProfileCollector, while
 * the other two flows are handled inline.
 */
package id.landefen.free

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ProfileDialogLifecycle(
    private val activity: MainActivity,
    private val avatar: ImageView,
    private val initials: TextView,
    private val deletePhotoBtn: View,
    private val displayName: TextView,
    private val displayEmail: TextView,
    private val rowName: View,
    private val rowBio: View,
    private val rowEmail: View,
    private val rowCustomId: View,
    private val dividerBeforeCustomId: View,
    private val customIdExpiry: TextView,
    private val busyText: TextView,
    private val status: TextView,
) {
    /**
     * Returns as soon as the three launches are started and does not wait for any collection to
     * finish.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        scope.launch {
            activity.authViewModel.userProfile.collect(
                ProfileCollector(
                    avatar,
                    initials,
                    deletePhotoBtn,
                    activity,
                    displayName,
                    displayEmail,
                    rowName,
                    rowBio,
                    rowEmail,
                ),
            )
        }
        scope.launch {
            activity.authViewModel.customIdStatus.collect { c ->
                val canSet = c.canSet
                rowCustomId.isVisible = canSet
                dividerBeforeCustomId.isVisible = canSet
                // Lifetime is checked first, so it wins even when expireAt is set; an active ID
                // with neither lifetime nor a non-blank expireAt hides the expiry line.
                if (c.active && c.lifetime) {
                    customIdExpiry.isVisible = true
                    customIdExpiry.text = "ID khusus aktif Lifetime"
                } else if (c.active && !c.expireAt.isNullOrBlank()) {
                    customIdExpiry.isVisible = true
                    customIdExpiry.text = "ID khusus aktif s/d ${activity.formatProfileExpiryDate(c.expireAt)}"
                } else {
                    customIdExpiry.isVisible = false
                }
                // When canSet is false the row is hidden and its subtitle is left as it was.
                if (canSet) {
                    val sub = if (c.code.isBlank()) {
                        "Atur ID pilihanmu (hingga 2x per periode aktif)"
                    } else {
                        "Saat ini: ${c.code}"
                    }
                    activity.setActionSubtitle(rowCustomId, sub)
                }
            }
        }
        scope.launch {
            activity.authViewModel.profileActionState.collect { st ->
                busyText.isVisible = st.busy
                // A null message leaves the status text, color and visibility as they were, so an
                // earlier message stays on screen.
                st.message?.let { msg ->
                    status.text = msg
                    status.setTextColor(
                        if (st.isError) Color.parseColor("#FF5252")
                        else ContextCompat.getColor(activity, R.color.ptt_green_bright),
                    )
                    status.isVisible = true
                    // Mark the message as shown so it is not displayed again.
                    activity.authViewModel.consumeProfileActionMessage()
                }
            }
        }
    }
}
