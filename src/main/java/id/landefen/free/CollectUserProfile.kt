/*
 * Every profile emission refreshes the header, whatever changed.
 */
package id.landefen.free

internal suspend fun MainActivity.collectUserProfile() {
    authViewModel.userProfile.collect { updateHeaderSpeaker() }
}
