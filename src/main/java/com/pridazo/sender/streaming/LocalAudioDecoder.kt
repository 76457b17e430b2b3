/*
 * Reads the file through MediaExtractor, feeds its compressed samples to a MediaCodec decoder and
 * hands each decoded buffer to the caller. Input and output are pumped in one loop with short
 * timeouts, so a full input side never stalls the output side. Input ends with an end-of-stream
 * flag, and the loop stops when the decoder passes that flag back on an output buffer. The codec
 * and the extractor are released in nested finally blocks, in reverse order of creation.
 */
package com.pridazo.sender.streaming

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.FileDescriptor

/** Decodes the first audio track of a local file to 16-bit PCM, with the platform's extractor and decoder. */
class LocalAudioDecoder(private val fd: FileDescriptor) {
    /** The format of the decoded PCM. */
    data class AudioInfo(val sampleRate: Int, val channels: Int)

    /** Calls [onFormat] once, then [onChunk] with each decoded buffer, until the end or [isCancelled]; false without an audio track. Blocks. */
    fun decode(onFormat: (AudioInfo) -> Unit, onChunk: (ByteArray) -> Unit, isCancelled: () -> Boolean): Boolean {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(fd)
            // The first track whose MIME type starts with "audio/" is chosen, so a file that lists
            // a video track first still decodes.
            val track = (0 until ex.trackCount).firstOrNull { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
                ?: return false
            ex.selectTrack(track)
            val fmt = ex.getTrackFormat(track)
            // The rate and channel count come from the extractor's track format and are reported
            // before any output exists.
            onFormat(AudioInfo(fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE), fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)))
            val codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(fmt, null, null, 0)
            codec.start()
            try {
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                while (!isCancelled()) {
                    if (!inputDone) {
                        // The timeout is in microseconds: 10_000 is 10 ms.
                        val i = codec.dequeueInputBuffer(10_000)
                        if (i >= 0) {
                            val n = ex.readSampleData(codec.getInputBuffer(i)!!, 0)
                            // A negative count means no samples are left; one empty buffer carries
                            // the end-of-stream flag, and inputDone stops any further input.
                            if (n < 0) { codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                            else { codec.queueInputBuffer(i, 0, n, ex.sampleTime, 0); ex.advance() }
                        }
                    }
                    val o = codec.dequeueOutputBuffer(info, 10_000)
                    // Negative indices include try-again-later and format or buffer change
                    // notices; all of them are skipped.
                    if (o < 0) continue
                    // The bytes are copied out from info.offset so the buffer can be released at
                    // once.
                    if (info.size > 0) onChunk(ByteArray(info.size).also { codec.getOutputBuffer(o)!!.position(info.offset); codec.getOutputBuffer(o)!!.get(it) })
                    codec.releaseOutputBuffer(o, false)
                    // The flag is checked after the buffer is delivered, so the last buffer's
                    // samples are not lost.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
                // Also reached on cancel, so true only means an audio track was found.
                return true
            } finally {
                // runCatching keeps a failing stop from skipping release.
                runCatching { codec.stop() }
                codec.release()
            }
        } finally {
            ex.release()
        }
    }
}
