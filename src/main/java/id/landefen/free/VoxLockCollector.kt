/*
 * When the emitted flag is true, the micGain slider is disabled and micGainSub explains the 1.0x
 * lock. When the flag is false, the slider is re-enabled and the normal caption comes back.
 */
package id.landefen.free

import android.widget.SeekBar
import android.widget.TextView
import kotlinx.coroutines.flow.FlowCollector

class VoxLockCollector(
    private val micGain: SeekBar,
    private val micGainSub: TextView
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        micGain.isEnabled = !value
        micGainSub.text = if (value) "Dikunci ke 1.0x saat mode VOX aktif" else "Sensitivitas mic sebelum dikirim"
    }
}
