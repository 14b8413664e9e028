/*
 * On each connection-state change, it recomputes the connected flag and then refreshes the UI that
 * depends on the radio.
 */
package id.landefen.free

import id.landefen.free.data.PttConnectionState

internal suspend fun MainActivity.observePttConnState() {
    pttViewModel.connState.collect { state ->
        prepareRadioLockScreen()
        connected = state == PttConnectionState.CONNECTED
        // The toggle stays checked while powerIntent is set, even before the connection completes.
        setToggleChecked(powerIntent || connected)
        applyRadioState(connected)
        updateTxStatus()
        updateHeaderSpeaker()
        applyLatency(pttViewModel.latencyMs.value)
        if (connected) maybeShowBatteryDialog()
        updatePokeBadge(pttViewModel.pokes.value)
    }
}
