package com.pridazo.sender.capture

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.os.Build

/** Captures the phone's sound as 16-bit little-endian stereo PCM at 44.1 kHz. */
@SuppressLint("MissingPermission")
class SystemAudioCapture {
    enum class CaptureMode { SUBMIX, MIC, PLAYBACK_CAPTURE }

    private val lock = Any()
    @Volatile private var record: AudioRecord? = null

    /** Playback capture through the projection (API 29+): what media, games and unknown usages play. */
    fun start(projection: MediaProjection): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && open {
        val config = AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        AudioRecord.Builder().setAudioFormat(FORMAT).setBufferSizeInBytes(BUFFER).setAudioPlaybackCaptureConfig(config).build()
    }

    /** The remote submix; needs CAPTURE_AUDIO_OUTPUT. */
    fun startSubmix(): Boolean = open { AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, RATE, STEREO, PCM16, BUFFER) }

    fun startMic(): Boolean = open { AudioRecord(MediaRecorder.AudioSource.MIC, RATE, STEREO, PCM16, BUFFER) }

    private fun open(make: () -> AudioRecord): Boolean = runCatching {
        val r = make()
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return false }
        r.startRecording()
        record = r
        r.recordingState == AudioRecord.RECORDSTATE_RECORDING
    }.getOrDefault(false)

    /** Blocks for up to [maxBytes] bytes; null once capture has ended, empty when nothing came. */
    fun readChunk(maxBytes: Int): ByteArray? = synchronized(lock) {
        val r = record ?: return null
        val b = ByteArray(maxBytes)
        val n = r.read(b, 0, maxBytes)
        when {
            n > 0 -> b.copyOf(n)
            n == 0 -> ByteArray(0)
            else -> null
        }
    }

    /** Drops what has waited in the buffer, at most one buffer's worth, so that the stream starts fresh. */
    fun flushStaleBuffer() = synchronized(lock) {
        val r = record ?: return
        val b = ByteArray(BUFFER)
        r.read(b, 0, b.size, AudioRecord.READ_NON_BLOCKING)
        Unit
    }

    fun stop() {
        val r = record ?: return
        record = null
        // stop() ends a blocked read, so the release below waits for no longer than that read.
        runCatching { r.stop() }
        synchronized(lock) { r.release() }
    }

    private companion object {
        const val RATE = 44_100
        const val STEREO = AudioFormat.CHANNEL_IN_STEREO
        const val PCM16 = AudioFormat.ENCODING_PCM_16BIT
        const val BUFFER = 44_100 * 4 / 5
        val FORMAT: AudioFormat = AudioFormat.Builder().setSampleRate(RATE).setChannelMask(STEREO).setEncoding(PCM16).build()
    }
}
