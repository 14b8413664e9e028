/*
 * Collects authViewModel.pttIntroEnabled into a PttIntroCollector that shares the activity's
 * holders, and suspends until the flow ends or the calling coroutine is cancelled.
 */
package id.landefen.free

import android.widget.TextView
import kotlin.jvm.internal.Ref

class PttIntroObserver(
    private val activity: MainActivity,
    private val lastIntroEnabled: Ref.BooleanRef,
    private val toneVolumeVal: TextView,
    private val lastStartTone: Ref.FloatRef,
    private val lastMeTone: Ref.FloatRef,
    private val lastRemoteTone: Ref.FloatRef
) {
    suspend fun observe() {
        activity.authViewModel.pttIntroEnabled.collect(
            PttIntroCollector(lastIntroEnabled, toneVolumeVal, lastStartTone, lastMeTone, lastRemoteTone)
        )
    }
}
