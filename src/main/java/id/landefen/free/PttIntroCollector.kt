/*
 * Records each emitted PTT intro flag in the shared lastIntroEnabled holder, then redraws
 * toneVolumeVal from all four shared holders through MainActivity.refreshToneSummary.
 */
package id.landefen.free

import android.widget.TextView
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class PttIntroCollector(
    private val lastIntroEnabled: Ref.BooleanRef,
    private val toneVolumeVal: TextView,
    private val lastStartTone: Ref.FloatRef,
    private val lastMeTone: Ref.FloatRef,
    private val lastRemoteTone: Ref.FloatRef
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The flag is stored first so that the refresh reads the new flag back from the holder.
        lastIntroEnabled.element = value
        MainActivity.refreshToneSummary(
            toneVolumeVal,
            lastIntroEnabled,
            lastStartTone,
            lastMeTone,
            lastRemoteTone
        )
    }
}
