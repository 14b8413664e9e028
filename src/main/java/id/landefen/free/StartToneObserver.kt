/*
 * Collects authViewModel.startToneVolume into a StartToneCollector that shares the activity's
 * holders, and suspends until the flow ends or the calling coroutine is cancelled.
 */
package id.landefen.free

import android.widget.TextView
import kotlin.jvm.internal.Ref

class StartToneObserver(
    private val activity: MainActivity,
    private val lastStartTone: Ref.FloatRef,
    private val toneVolumeVal: TextView,
    private val lastIntroEnabled: Ref.BooleanRef,
    private val lastMeTone: Ref.FloatRef,
    private val lastRemoteTone: Ref.FloatRef
) {
    suspend fun observe() {
        activity.authViewModel.startToneVolume.collect(
            StartToneCollector(lastStartTone, toneVolumeVal, lastIntroEnabled, lastMeTone, lastRemoteTone)
        )
    }
}
