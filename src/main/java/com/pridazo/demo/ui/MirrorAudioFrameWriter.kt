package com.pridazo.demo.ui

import com.pridazo.sender.screen.ScreenMirrorCaster

/** Forwards encoded audio frames to the mirror caster. */
internal class MirrorAudioFrameWriter(
    private val caster: ScreenMirrorCaster,
) : (ByteArray, Long) -> Unit {
    /**
     * Frame bytes and their microsecond timestamp are passed through unchanged.
     */
    override fun invoke(au: ByteArray, ptsUs: Long) =
        caster.writeAudioFrame(au, ptsUs)
}
