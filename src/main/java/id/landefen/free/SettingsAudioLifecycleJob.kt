/*
 * Starts the audio-settings observers as seven sibling coroutines in the receiver scope and
 * returns at once without waiting for them. Three of them are the mic-gain, vox-lock and
 * connect-tone watchers, and four handle tone settings. Each tone job is given its own last-value
 * holder first and the other three after, so the four jobs share the same Ref holders and the same
 * toneVolumeVal label.
 */
package id.landefen.free

import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.settingsAudioLifecycleJob(
    activity: MainActivity,
    micGain: SeekBar,
    micGainVal: TextView,
    micGainSub: TextView,
    connectTone: SwitchCompat,
    lastIntroEnabled: Ref.BooleanRef,
    toneVolumeVal: TextView,
    lastStartTone: Ref.FloatRef,
    lastMeTone: Ref.FloatRef,
    lastRemoteTone: Ref.FloatRef
) {
    // Each launch runs on its own, so cancelling this scope stops every collector together.
    launch { collectMicGain(activity, micGain, micGainVal) }
    launch { VoxLockObserver(activity, micGain, micGainSub).observe() }
    launch { collectConnectTone(activity, connectTone) }
    // Argument order is the same for all four tone jobs: this job's own holder first, then the
    // shared label, then the other three holders.
    launch {
        PttIntroObserver(
            activity, lastIntroEnabled, toneVolumeVal,
            lastStartTone, lastMeTone, lastRemoteTone
        ).observe()
    }
    launch {
        StartToneObserver(
            activity, lastStartTone, toneVolumeVal,
            lastIntroEnabled, lastMeTone, lastRemoteTone
        ).observe()
    }
    launch {
        MeEndToneObserver(
            activity, lastMeTone, toneVolumeVal,
            lastIntroEnabled, lastStartTone, lastRemoteTone
        ).observe()
    }
    launch {
        settingsAudioRemoteToneJob(
            activity, lastRemoteTone, toneVolumeVal,
            lastIntroEnabled, lastStartTone, lastMeTone
        )
    }
}
