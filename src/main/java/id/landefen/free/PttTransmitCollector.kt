package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

// Refreshes the PTT button from the current transmit state on every emitted value.
internal class PttTransmitCollector(
    private val activity: MainActivity,
) : FlowCollector<Boolean> {
    override suspend fun emit(transmitting: Boolean) {
        // The emitted value is ignored, and the button uses transmitActive's current value
        // instead.
        activity.updatePttButton(activity.pttViewModel.transmitActive.value)
    }
}
