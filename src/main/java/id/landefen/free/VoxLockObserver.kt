/*
 * Collects authViewModel.voxEnabled into a VoxLockCollector, and suspends until the flow ends or
 * the coroutine is cancelled.
 */
package id.landefen.free

import android.widget.SeekBar
import android.widget.TextView

class VoxLockObserver(
    private val activity: MainActivity,
    private val micGain: SeekBar,
    private val micGainSub: TextView
) {
    suspend fun observe() {
        activity.authViewModel.voxEnabled.collect(VoxLockCollector(micGain, micGainSub))
    }
}
