/*
 * Keeps the remote end-tone volume flow bound to the settings label and the shared tone holders
 * for as long as the calling coroutine lives.
 */
package id.landefen.free

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal suspend fun settingsAudioRemoteToneJob(
    activity: MainActivity,
    lastRemoteTone: Ref.FloatRef,
    toneVolumeVal: TextView,
    lastIntroEnabled: Ref.BooleanRef,
    lastStartTone: Ref.FloatRef,
    lastMeTone: Ref.FloatRef
) {
    // collect suspends here until the flow ends or the coroutine is cancelled, passing each value
    // to RemoteToneCollector.
    activity.authViewModel.remoteEndToneVolume.collect(
        RemoteToneCollector(
            lastRemoteTone,
            toneVolumeVal,
            lastIntroEnabled,
            lastStartTone,
            lastMeTone
        )
    )
}
