package id.landefen.free.data

/** Hapus sesi tersimpan, lalu tandai sesi sudah berakhir. */
internal suspend fun expireAuthSession() {
    try {
        // Runs before the expiry flag is set, so the session is cleared before expiry is
        // signalled.
        PttManager.store.clearSession()
    } catch (e: Exception) {
        // Gagal menghapus sesi tidak menghalangi penandaan sesi berakhir.
    }
    PttManager._authExpired.value = true
}
