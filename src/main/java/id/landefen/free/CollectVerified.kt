/*
 * The verify dialog is closed once verified, and transmit status refreshes on every emission, true
 * or false.
 */
package id.landefen.free

internal suspend fun MainActivity.collectVerified() {
    authViewModel.isVerified.collect { verified: Boolean ->
        if (verified) verifyEmailDialog?.dismiss()
        updateTxStatus()
    }
}
