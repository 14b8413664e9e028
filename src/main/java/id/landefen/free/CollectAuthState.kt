/*
 * Reacts to each auth state the view model emits on the activity, and runs until that flow ends,
 * so it must be launched in a coroutine. Login-like outcomes close the Google progress and login
 * dialog, then either auto-start the radio or show the forced location dialog. Blocked and
 * unverified accounts get the login button re-enabled and a dialog. Other outcomes only show a
 * toast. Every branch that acts, except Error, calls resetState.
 */
package id.landefen.free

import android.widget.Toast

import id.landefen.free.data.AuthState

internal suspend fun MainActivity.collectAuthState() {
    authViewModel.authState.collect { state: AuthState ->
        when (state) {
            is AuthState.Success    -> {
                // Result of an e-mail lookup, not a login: only reset the state.
                if (state.name == "__email_found__") { authViewModel.resetState(); return@collect }
                authViewModel.resetState()
                dismissGoogleProgress()
                loginDialog?.dismiss(); loginDialog = null
                // Auto-start is skipped while location is required; collectLocationRequired shows
                // the forced location dialog in that case.
                if (!authViewModel.locationRequired.value) autoStartRadioIfEnabled()
            }
            is AuthState.Registered  -> {
                authViewModel.resetState()
                dismissGoogleProgress()
                loginDialog?.dismiss(); loginDialog = null
                if (!authViewModel.locationRequired.value) autoStartRadioIfEnabled()
            }
            is AuthState.NeedsLocation -> {
                authViewModel.resetState()
                dismissGoogleProgress()
                loginDialog?.dismiss(); loginDialog = null
                // The forced location dialog is opened with the user name carried by the state,
                // and the radio is not auto-started.
                showForcedLocationDialog(state.name)
            }
            is AuthState.Error       -> {
                // Error is the one acting branch that doesn't call resetState, so the state stays
                // Error until something else changes it.
                dismissGoogleProgress()
                Toast.makeText(this, state.message, Toast.LENGTH_LONG).show()
            }
            is AuthState.Blocked     -> {
                authViewModel.resetState()
                dismissGoogleProgress()
                // Restores the login button, which can be left disabled with other text, so the
                // user can try again.
                loginButton?.let { it.isEnabled = true; it.text = "Masuk" }
                showAppealDialog(state.email, state.message, state.appealStatus)
            }
            is AuthState.Unverified  -> {
                authViewModel.resetState()
                loginButton?.let { it.isEnabled = true; it.text = "Masuk" }
                showVerifyDialog()
            }
            is AuthState.VerificationSent -> {
                authViewModel.resetState()
                Toast.makeText(this, "Email verifikasi dikirim ulang ke ${state.email}.", Toast.LENGTH_LONG).show()
            }
            is AuthState.AppealSent -> {
                authViewModel.resetState()
                Toast.makeText(this, "Banding terkirim. Tunggu peninjauan admin.", Toast.LENGTH_LONG).show()
            }
            is AuthState.EmailNotFound -> { authViewModel.resetState() }
            is AuthState.CheckingEmail -> Unit
            else -> Unit
        }
    }
}
