/*
 * Sends the chosen country, province, city, foreign city id and detected location to the auth view
 * model, then acts on the result. Success saves the manual location, closes the dialog, and powers
 * on the engine or first asks for permissions. Errors either reopen login or show the message
 * inside the dialog.
 */
package id.landefen.free

import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import id.landefen.free.data.LocationResult
import id.landefen.free.net.ApiResult
import id.landefen.free.net.InternationalCityOption

import kotlin.jvm.internal.Ref

internal suspend fun submitForcedLocation(
    activity: MainActivity,
    country: String?,
    province: String?,
    city: String?,
    foreignSelection: InternationalCityOption?,
    detectedLocation: Ref.ObjectRef<LocationResult?>,
    dialog: AlertDialog,
    errorView: TextView,
    submit: TextView
) {
    val authViewModel = activity.authViewModel
    val updateResult = authViewModel.updateRequiredLocation(
        country, province, city, foreignSelection?.id, detectedLocation.element
    )
    when (updateResult) {
        is ApiResult.Success -> {
            authViewModel.saveManualLocationSafely(province, city)
            authViewModel.confirmLocationSaved()
            dialog.dismiss()
            activity.setToggleChecked(true)
            activity.powerIntent = true
            // Without microphone permission the engine is not started here; startup permissions
            // are requested instead.
            if (activity.hasMicPermission()) activity.powerOnEngine() else activity.requestStartupPermissions()
            authViewModel.syncUserProfile()
            Toast.makeText(activity, "Lokasi disimpan. Selamat datang!", Toast.LENGTH_SHORT).show()
        }
        is ApiResult.Error -> {
            // Codes starting with SESSION_, plus USER_DELETED and ACCOUNT_BANNED, count as an
            // invalid session; a null code never matches the prefix check.
            val sessionInvalid = updateResult.code?.startsWith("SESSION_") == true ||
                updateResult.code == "USER_DELETED" ||
                updateResult.code == "ACCOUNT_BANNED"
            if (sessionInvalid) {
                dialog.dismiss()
                activity.showLoginDialog()
                Toast.makeText(activity, updateResult.message, Toast.LENGTH_LONG).show()
            } else {
                errorView.text = updateResult.message
                errorView.visibility = View.VISIBLE
                // Re-enabling submit and restoring its label lets the user retry after a
                // recoverable error.
                submit.isEnabled = true
                submit.text = "Konfirmasi & Masuk"
            }
        }
    }
}
