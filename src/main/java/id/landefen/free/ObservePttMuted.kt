/*
 * Each mute change refreshes the icon and the PTT button; the user list is rebuilt only while
 * shown.
 */
package id.landefen.free

internal suspend fun MainActivity.observePttMuted() {
    pttViewModel.muted.collect {
        updateMuteIcon(it)
        updatePttButton(pttViewModel.transmitActive.value)
        if (showUsers) populateUserListDebounced()
    }
}
