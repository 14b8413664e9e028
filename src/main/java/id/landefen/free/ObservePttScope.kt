/*
 * Connects the activity's PTT view-model flows to the UI by launching one collector coroutine per
 * flow in the given scope, each living until that scope is cancelled. Press state starts or stops
 * voice transmission, forwarded events become toasts and accumulate in the event log, and status,
 * device and history flows refresh their views.
 */
package id.landefen.free

import android.widget.ArrayAdapter
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ObservePttScope(private val activity: MainActivity) {
    operator fun invoke(scope: CoroutineScope) = observePtt(scope)

    private fun observePtt(scope: CoroutineScope) {
        // Press changes call the transmission methods directly, without the activity.ui wrapper
        // used by the view updates below.
        scope.launch { activity.pttViewModel.pttPressed.collect { pressed -> if (pressed) activity.startVoiceTransmission() else activity.stopVoiceTransmission() } }
        scope.launch {
            activity.pttViewModel.forwardEvent.collect { event ->
                Toast.makeText(activity, event, Toast.LENGTH_SHORT).show()
                // A blank log is replaced by the first event and later events are appended after a
                // newline, so the log never starts with an empty line.
                if (activity.binding.tvEvents.text.isNullOrBlank()) {
                    activity.binding.tvEvents.text = event
                } else {
                    activity.binding.tvEvents.append("\n$event")
                }
            }
        }
        // The manual enter/leave button stays disabled while a manual disconnect is active.
        scope.launch { activity.pttViewModel.isManualDisconnect.collect { isDisconnected -> activity.ui { activity.binding.btnEnterLeaveManual.isEnabled = !isDisconnected } } }
        scope.launch { activity.pttViewModel.serverStatus.collect { status -> activity.ui { activity.binding.tvStatus.text = status } } }
        scope.launch { activity.pttViewModel.micStatus.collect { mic -> activity.ui { activity.binding.tvMicStatus.text = mic } } }
        scope.launch { activity.pttViewModel.speakerStatus.collect { speaker -> activity.ui { activity.binding.tvSpeakerStatus.text = speaker } } }
        scope.launch { activity.pttViewModel.hwInfo.collect { info -> activity.ui { activity.binding.tvHwInfo.text = info } } }
        scope.launch {
            // Both spinners are cleared and refilled from the same device list; the casts throw if
            // either adapter is not an ArrayAdapter.
            activity.pttViewModel.deviceList.collect { list ->
                activity.ui {
                    (activity.binding.spMic.adapter as ArrayAdapter<String>).apply { clear(); addAll(list); notifyDataSetChanged() }
                    (activity.binding.spSpeaker.adapter as ArrayAdapter<String>).apply { clear(); addAll(list); notifyDataSetChanged() }
                    activity.updatePttOptionVisibility(list)
                }
            }
        }
        scope.launch { activity.pttViewModel.channelHistory.collect { list -> activity.ui { activity.channelHistoryManager.update(list) } } }
    }
}
