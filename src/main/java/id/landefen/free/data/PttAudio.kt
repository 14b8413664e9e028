/*
 * Moves the radio's audio. A single background thread reads 20 ms microphone frames, applies the
 * gain and judges VOX by each frame's peak. It passes frames to PttManager only while a talk is
 * on. play writes incoming PCM to one shared AudioTrack, and tone beeps at a stored volume. The
 * capture thread runs only while micWanted holds, and it clears its own handle under the object's
 * lock when it stops, so startCapture can start a new one.
 */
package id.landefen.free.data

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.abs

/** The radio's sound: microphone frames while talking or while VOX listens, the speaker's frames, tones. */
object PttAudio {
    /**
     * Audio is 8000 Hz, 16-bit mono, so one frame of 160 samples is 320 bytes.
     */
    private const val RATE = 8000
    /** 20 ms of samples. */
    private const val FRAME = 160
    /**
     * VOX counts a frame as speech when its peak sample, on a scale up to 32767, reaches this
     * level. After VOX_HANG_MS of quieter frames, the VOX talk is released.
     */
    private const val VOX_LEVEL = 1500
    private const val VOX_HANG_MS = 1000L
    private const val TONE_MS = 150

    /**
     * Non-null while a capture thread runs. It is set and cleared only under this object's lock.
     */
    private var capture: Thread? = null
    private var track: AudioTrack? = null

    /**
     * The mic is wanted while talking, or while the radio is connecting or connected with VOX on.
     */
    private fun micWanted() = PttManager.transmitActive.value ||
        (PttManager.connState.value != PttConnectionState.OFFLINE && PttManager.store.get("vox_enabled", false))

    @Synchronized fun startCapture() {
        // Both checks run under the lock, so two calls can never start two threads.
        if (capture == null && micWanted()) capture = thread(name = "ptt-mic") { captureLoop() }
    }

    private fun captureLoop() {
        // At least one frame of 16-bit samples (320 bytes), or more if the system's minimum is
        // larger.
        val size = maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 2)
        val rec = runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        }.getOrNull()?.takeIf { it.state == AudioRecord.STATE_INITIALIZED }?.apply { setPreferredDevice(PttManager.mic); startRecording() }
            ?: return synchronized(this) { capture = null }
        val samples = ShortArray(FRAME)
        var lastLoud = 0L
        var voxTalk = false
        while (true) {
            // The check runs under the same lock as startCapture, so no start can slip in between
            // the check and capture = null.
            synchronized(this) {
                if (!micWanted()) {
                    capture = null
                    rec.release()
                    return
                }
            }
            val n = rec.read(samples, 0, FRAME)
            // A failed or empty read is retried immediately.
            if (n <= 0) continue
            val vox = PttManager.store.get("vox_enabled", false)
            // With VOX on, the gain is 1, so VOX_LEVEL is compared against raw samples. Otherwise
            // mic_gain scales each sample and clamps it; for example, 20000 at gain 2 becomes
            // 32767.
            val gain = if (vox) 1f else PttManager.store.get("mic_gain", 1f)
            val frame = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
            var peak = 0
            for (i in 0 until n) {
                val v = (samples[i] * gain).toInt().coerceIn(-32768, 32767)
                peak = maxOf(peak, abs(v))
                frame.putShort(v.toShort())
            }
            val now = System.currentTimeMillis()
            // When a talk has ended elsewhere, such as a released button or a refusal, the loop
            // forgets that VOX started it.
            if (!PttManager.transmitActive.value) voxTalk = false
            if (vox && peak >= VOX_LEVEL) {
                lastLoud = now
                // VOX never cuts into someone else's talk.
                if (!voxTalk && !PttManager.transmitActive.value && PttManager.activeSpeaker.value == 0 && PttManager.talkRefusal() == null) {
                    voxTalk = true
                    PttManager.pressTalk()
                }
            } else if (voxTalk && now - lastLoud > VOX_HANG_MS) PttManager.releaseTalk()
            // Frames are still read and then dropped when not transmitting, which keeps VOX
            // listening.
            if (PttManager.transmitActive.value) PttManager.sendFrame(frame.array())
        }
    }

    @Synchronized fun play(pcm: ByteArray) {
        // The track is built on first use and kept. It streams, so each write queues behind the
        // previous one.
        val t = track ?: AudioTrack.Builder()
            .setAudioFormat(
                AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
            )
            .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 8))
            .build().also { it.play(); track = it }
        // The track follows the speaker picked in PttManager on every write. Null is the default
        // route.
        if (t.preferredDevice != PttManager.speaker) t.setPreferredDevice(PttManager.speaker)
        t.write(pcm, 0, pcm.size)
    }

    /** Plays a short tone at the stored volume (0..1) under volumeKey; a muted speaker plays none. */
    fun tone(type: Int, volumeKey: String) {
        if (PttManager.muted.value) return
        val generator = runCatching {
            // ToneGenerator takes a volume from 0 to MAX_VOLUME (100), so a stored 0.6 gives 60.
            // If construction fails, the tone is skipped.
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, (PttManager.store.get(volumeKey, 0.6f) * ToneGenerator.MAX_VOLUME).toInt())
        }.getOrNull() ?: return
        generator.startTone(type, TONE_MS)
        // The generator is released 50 ms after the tone ends, on the main looper, whichever
        // thread called tone.
        Handler(Looper.getMainLooper()).postDelayed({ generator.release() }, TONE_MS + 50L)
    }
}
