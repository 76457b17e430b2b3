/*
 * Encodes PCM16 into AAC-LC with an Android MediaCodec and hands out each frame with an ADTS
 * header on it. start() must run first, since encode() returns at once while codec is null.
 * encode() spreads each chunk over input buffers and stamps their times from the bytes fed so far,
 * then drain() takes every ready output and passes it to onFrame. After stop(), encode() again
 * does nothing.
 */
package com.pridazo.sender.streaming

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

/**
 * 把 PCM16 流（来自解码器）编码成 AAC，并逐帧用 [adtsHeader] 封装后回传。
 * 默认采样率 44100、声道 2（立体声）。
 *
 * 时间戳：按已喂入 PCM 字节数累计计算每帧呈现时间 (µs)。
 */
class AacStreamEncoder(
    private val sampleRate: Int = 44100,
    private val channels: Int = 2,
    private val bitRate: Int = 128000,   // 128k（约 1MB/分钟）
    private val onFrame: (payload: ByteArray, ptsUs: Long) -> Unit
) {
    private var codec: MediaCodec? = null
    private val bufInfo = MediaCodec.BufferInfo()
    /**
     * Counts all PCM bytes queued since construction; neither start() nor stop() resets it, so
     * timestamps keep rising across restarts.
     */
    private var fedBytes = 0L

    fun start() {
        val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC) // LC
            setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
            // A chunk bigger than this 16384-byte limit is split across several input buffers by
            // encode's loop.
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096 * 4)
        }
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
            configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            start()
        }
    }

    /** 喂入一块 PCM (16-bit LE)。pts 由内部按已喂字节数推导，参数无需传。 */
    fun encode(pcm: ByteArray) {
        val c = codec ?: return
        var off = 0
        while (off < pcm.size) {
            val inIdx = c.dequeueInputBuffer(10_000)
            if (inIdx >= 0) {
                val ib = c.getInputBuffer(inIdx) ?: continue
                ib.clear()
                // Fills the buffer with as much of the remaining chunk as fits, so one chunk can
                // span several buffers.
                val n = minOf(ib.remaining(), pcm.size - off)
                ib.put(pcm, off, n)
                // Converts bytes to microseconds: at 44100 Hz stereo, 176400 bytes equals
                // 1,000,000 µs. It is taken before fedBytes grows, so it is the start time of this
                // buffer.
                val pts = (fedBytes * 1_000_000L) / (sampleRate * channels * 2)
                c.queueInputBuffer(inIdx, 0, n, pts, 0)
                fedBytes += n
                off += n
            } else {
                // 没拿到输入 buffer，先排空输出再试
                // Input buffers free up as the output is taken, so the wait goes on until the
                // whole chunk is queued; none of it is dropped.
                drain(c)
            }
        }
        // A zero-timeout drain only takes output that is ready now; anything still inside the
        // codec comes out on a later call.
        drain(c)
    }

    /**
     * Loops until dequeueOutputBuffer returns a negative status, such as try-again or
     * format-changed, and never blocks.
     */
    private fun drain(c: MediaCodec) {
        while (true) {
            val outIdx = c.dequeueOutputBuffer(bufInfo, 0)
            if (outIdx < 0) break
            val ob = c.getOutputBuffer(outIdx)
            // Codec-config buffers are skipped, because the ADTS header already carries the
            // profile, rate and channel count.
            val isConfig = (bufInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
            if (ob != null && bufInfo.size > 0 && !isConfig) {
                val raw = ByteArray(bufInfo.size)
                ob.position(bufInfo.offset)
                ob.get(raw)
                // Passes the payload size only; adtsHeader adds its own 7 bytes.
                val frame = adtsHeader(sampleRate, channels, raw.size) + raw
                onFrame(frame, bufInfo.presentationTimeUs)
            }
            // Every dequeued index is released, skipped ones too, so the codec can reuse it.
            c.releaseOutputBuffer(outIdx, false)
        }
    }

    fun stop() {
        // Each step is wrapped on its own, so a failing stop still lets release run, and codec
        // becomes null either way.
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
    }
}
