/*
 * Runs when the decoder reports its output format. It writes the rate and channels into Ref
 * holders shared with the chunk sender, then builds the EncryptedRtpAudioSender. The chunk and
 * retransmit handlers read that sender, so no audio goes out before this runs.
 */
package com.pridazo.sender.streaming

import kotlin.jvm.internal.Ref

// 拿到解码输出的采样率/声道后，建加密发送器
internal class StreamAudioFormatHandler(
    private val sampleRate: Ref.IntRef,
    private val channels: Ref.IntRef,
    private val sender: Ref.ObjectRef<EncryptedRtpAudioSender?>,
    private val result: AirplayStreamSession.StreamResult,
    private val session: AirplayStreamSession,
    private val seq0: Int,
    private val rtptime0: Int,
    private val clock: AirplayClock,
    private val onStep: (AirplayStreamSession.Step) -> Unit
) : (LocalAudioDecoder.AudioInfo) -> Unit {
    override fun invoke(fmt: LocalAudioDecoder.AudioInfo) {
        // Rate and channels are stored before the sender is published in sender.element.
        sampleRate.element = fmt.sampleRate
        channels.element = fmt.channels
        // Each call replaces any earlier sender with one that starts again from seq0 and rtptime0.
        // An ALAC encoder is built only when session.useAlac is set.
        sender.element = EncryptedRtpAudioSender(
            aesKey = result.audioKey, ssrc = session.sessionId.toInt(),
            alac = if (session.useAlac) AlacEncoder(channels = fmt.channels) else null, channels = fmt.channels,
            seq0 = seq0, rtp0 = rtptime0, clock = clock
        )
        onStep(AirplayStreamSession.Step.Info("音频格式 sr=${fmt.sampleRate} ch=${fmt.channels}，${if (session.useAlac) "ALAC" else "PCM/L16"} 加密推流就绪"))
    }
}
