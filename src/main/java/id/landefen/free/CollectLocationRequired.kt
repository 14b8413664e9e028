/*
 * While a user is logged in, location becoming required powers off, unchecks the toggle and forces
 * the location dialog.
 */
package id.landefen.free

internal suspend fun MainActivity.collectLocationRequired() {
    authViewModel.locationRequired.collect { required: Boolean ->
        val name = authViewModel.loggedInUser.value
        if (required && name != null) {
            powerOff(); setToggleChecked(false); showForcedLocationDialog(name)
        } else if (!required && name != null && !startupAutoStartHandled) {
            startupAutoStartHandled = true; autoStartRadioIfEnabled()
        }
    }
}
