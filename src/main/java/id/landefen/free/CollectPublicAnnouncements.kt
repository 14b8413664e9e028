package id.landefen.free

import id.landefen.free.net.AnnouncementItem

internal suspend fun MainActivity.collectPublicAnnouncements() {
    // Every emission, even an empty list, only re-checks which announcement to show next.
    authViewModel.publicAnnouncements.collect { announcements: List<AnnouncementItem> ->
        maybeShowNextPublicAnnouncement()
    }
}
