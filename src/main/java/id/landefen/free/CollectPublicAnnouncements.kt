/*
 * The emitted list is ignored; each emission only prompts showing the next pending announcement.
 */
package id.landefen.free

internal suspend fun MainActivity.collectPublicAnnouncements() {
    authViewModel.publicAnnouncements.collect {
        maybeShowNextPublicAnnouncement()
    }
}
