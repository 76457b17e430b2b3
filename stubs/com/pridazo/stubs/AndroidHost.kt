package com.pridazo.stubs

import android.app.Activity
import android.app.Service
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiopolicy.AudioMix
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Bundle
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import android.media.MediaFormat
import java.io.FileInputStream

/**
 * Stand-ins for the parts of the system that Robolectric lacks on the casting paths: the user's
 * answer to the screen-capture consent (with the projection the system hands out), the system
 * starting the services the app asks for, and the platform's media extractor, audio decoder and
 * AAC encoder.
 */
object AndroidHost {
    private var filesOpened = 0

    /**
     * The platform's media extractor and audio decoder, which Robolectric lacks: the file the app
     * hands the extractor is read as one track of raw 44.1 kHz stereo PCM, and the raw-audio
     * decoder passes it on.
     */
    fun installAudioFile() {
        DataSource.setFileDescriptorTransform { fd, _ ->
            val source = "audio-file-${filesOpened++}"
            // Read from where the descriptor stands; it stays open, as the app's to close.
            val pcm = FileInputStream(fd).readBytes()
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44_100, 2), pcm)
            source
        }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(16_384, 16_384) { i, o -> o.put(i) })
    }

    /**
     * The AAC encoder, as a codec that keeps each PCM buffer whole as its "frame", so that what comes out can be checked.
     * Its ten input buffers hold [inputSize] bytes each and stay busy until their frames are taken.
     */
    fun installAacEncoder(inputSize: Int = 16_384) = ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(inputSize, 16_384) { i, o -> o.put(i) })

    /** The user allows the consent that [activity] asked for; the result carries a projection. */
    fun allowProjection(activity: Activity) {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult ?: error("no consent was asked for")
        val data = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Projection()) })
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    /** The services started so far, newest last. */
    val services = mutableListOf<Service>()

    /** Starts the services the app asked for, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun startServices(): Boolean {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val started = generateSequence { app.nextStartedService }.toList()
        started.forEach { services += Robolectric.buildService(Class.forName(it.component!!.className) as Class<Service>, it).create().startCommand(0, 1).get() }
        return started.isNotEmpty()
    }

    /** The projection the system grants: audio and video may be projected until it is stopped. */
    class Projection : IMediaProjection.Stub() {
        private var callback: IMediaProjectionCallback? = null
        override fun start(cb: IMediaProjectionCallback?) { callback = cb }
        override fun stop() { callback?.onStop() }
        override fun canProjectAudio() = true
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(cb: IMediaProjectionCallback?) { callback = cb }
        override fun unregisterCallback(cb: IMediaProjectionCallback?) {}
        override fun getLaunchCookie(): android.app.ActivityOptions.LaunchCookie? = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: android.app.ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(id: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(id: Int) {}
    }
}

/**
 * Stand-in for the platform's audio-policy service, which Robolectric lacks: registers the policy
 * that playback capture sets up (with [AudioPolicySink], its record sink), so that the capture's
 * AudioRecord can be made; Robolectric's AudioRecord then reads what the test plays.
 */
@Implements(AudioManager::class)
class AudioPolicyStandIn : ShadowAudioManager() {
    companion object {
        @JvmStatic
        @Implementation
        fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
            policy.setRegistration("stand-in-policy")
            return AudioManager.SUCCESS
        }

        @JvmStatic
        @Implementation
        fun unregisterAudioPolicyAsyncStatic(policy: AudioPolicy) {}
    }
}

/** The policy's record sink, as the platform makes it, with a whole number of frames in its buffer. */
@Implements(AudioPolicy::class)
class AudioPolicySink {
    @Implementation
    fun createAudioRecordSink(mix: AudioMix): AudioRecord {
        val format = AudioFormat.Builder(mix.format)
            .setChannelMask(AudioFormat.inChannelMaskFromOutChannelMask(mix.format.channelMask)).build()
        val attributes = AudioAttributes.Builder().setInternalCapturePreset(MediaRecorder.AudioSource.REMOTE_SUBMIX).build()
        return AudioRecord(attributes, format, format.frameSizeInBytes * format.sampleRate / 4, 0)
    }
}
