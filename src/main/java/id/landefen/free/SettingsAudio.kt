/*
 * Builds the Audio settings section and the VOX row of the PTT section. Each helper adds its view
 * to the section when called, so call order is screen order. User changes are written at once
 * through authViewModel.setSetting. The returned Job, owned by the caller, runs the lifecycle
 * function that keeps the widgets in step with the stored values.
 */
package id.landefen.free

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun MainActivity.settingsText(section: LinearLayout, text: String = "", color: Int = 0xFFA9BDCF.toInt()) =
    TextView(this).apply {
        this.text = text
        setTextColor(color)
        section.addView(this)
    }

private fun MainActivity.settingsSwitch(section: LinearLayout, title: String, key: String, checked: Boolean = false) =
    SwitchCompat(this).apply {
        text = title
        isChecked = checked
        setTextColor(Color.WHITE)
        minHeight = dpToPx(48)
        // Reads isChecked after the click has flipped it, so the stored value matches what the
        // user sees.
        setOnClickListener { authViewModel.setSetting(key, isChecked) }
        section.addView(this)
    }

internal fun MainActivity.settingsAudio(root: View): Job {
    val section = settingsSection(root, "Audio")
    /** A slider moved by the user stores value(progress) under key. */
    fun slider(title: String, max: Int, progress: Int, key: String, value: (Int) -> Float): SeekBar {
        settingsText(section, title, Color.WHITE)
        return SeekBar(this).apply {
            this.max = max
            this.progress = progress
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only user moves are stored; progress set from code, such as by the mic-gain
                    // collector, is not written back.
                    if (fromUser) authViewModel.setSetting(key, value(progress))
                }
                override fun onStartTrackingTouch(bar: SeekBar) = Unit
                override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
            section.addView(this)
        }
    }
    // Volumes from 0.0 to 1.0 use 0–100 steps: 0.35 shows as 35, and a move to 70 stores 0.7.
    fun volume(title: String, key: String, current: Float) = slider(title, 100, (current * 100).roundToInt(), key) { it / 100f }
    // Progress 0–30 gives 0.1x to 3.0x, with 0 raised to 1; for example, 25 stores 2.5. The slider
    // starts at 10 (1.0x) until the stored gain arrives.
    val micGain = slider("Gain mikrofon", 30, 10, "mic_gain") { it.coerceAtLeast(1) / 10f }
    val micGainVal = settingsText(section, color = Color.WHITE)
    val micGainSub = settingsText(section)
    val connectTone = settingsSwitch(section, "Nada saat terhubung", "connect_tone_enabled")
    // Only views passed to the lifecycle job are kept in vals; this switch and the volume sliders
    // are set from current values only.
    settingsSwitch(section, "Nada pembuka saat lawan bicara", "ptt_intro_enabled", authViewModel.pttIntroEnabled.value)
    volume("Volume nada mulai bicara", "start_tone_volume", authViewModel.startToneVolume.value)
    volume("Volume nada selesai bicara", "me_end_tone_volume", authViewModel.meEndToneVolume.value)
    volume("Volume nada lawan selesai", "remote_end_tone_volume", authViewModel.remoteEndToneVolume.value)
    val toneVolumeVal = settingsText(section)
    return lifecycleScope.launch {
        settingsAudioLifecycleJob(
            this@settingsAudio, micGain, micGainVal, micGainSub, connectTone,
            Ref.BooleanRef(), toneVolumeVal, Ref.FloatRef(), Ref.FloatRef(), Ref.FloatRef(),
        )
    }
}

/** The VOX row of the PTT section. */
internal fun MainActivity.settingsPttVox(section: LinearLayout): Job {
    val vox = settingsSwitch(section, "VOX", "vox_enabled")
    val voxSub = settingsText(section)
    val voxDetails = settingsText(section, "Suara di atas ambang membuka PTT; diam 1 detik menutupnya. Gain mic dikunci 1.0x.")
    return lifecycleScope.launch { settingsPttVoxJob(this@settingsPttVox, Ref.BooleanRef(), vox, voxSub, voxDetails) }
}
