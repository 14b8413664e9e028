/*
 * Records each emitted remote tone volume in the shared lastRemoteTone holder, then redraws
 * toneVolumeVal from all four shared holders through MainActivity.refreshToneSummary.
 */
package id.landefen.free

import android.widget.TextView
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class RemoteToneCollector(
    private val lastRemoteTone: Ref.FloatRef,
    private val toneVolumeVal: TextView,
    private val lastIntroEnabled: Ref.BooleanRef,
    private val lastStartTone: Ref.FloatRef,
    private val lastMeTone: Ref.FloatRef
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // The value is stored first so that the refresh reads the new value back from the holder.
        lastRemoteTone.element = value
        MainActivity.refreshToneSummary(
            toneVolumeVal,
            lastIntroEnabled,
            lastStartTone,
            lastMeTone,
            lastRemoteTone
        )
    }
}
