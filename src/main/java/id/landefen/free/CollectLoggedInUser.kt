/*
 * On login it closes the login dialog and may auto-start the radio; on logout it closes the forced
 * location dialog and unchecks the toggle.
 */
package id.landefen.free

internal suspend fun MainActivity.collectLoggedInUser() {
    authViewModel.loggedInUser.collect { name: String? ->
        if (name != null) {
            loginDialog?.dismiss()
            loginDialog = null
            // Whichever of this and collectLocationRequired first sees a logged-in user with no
            // location needed sets the flag and starts the radio.
            if (!authViewModel.locationRequired.value && !startupAutoStartHandled) {
                startupAutoStartHandled = true
                if (!authViewModel.locationRequired.value) autoStartRadioIfEnabled()
            }
        } else {
            forcedLocationDialog?.dismiss()
            forcedLocationDialog = null
            setToggleChecked(false)
        }
        // Runs on every emission, login or logout.
        updateHeaderSpeaker()
    }
}
