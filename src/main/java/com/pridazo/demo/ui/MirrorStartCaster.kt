package com.pridazo.demo.ui

import android.media.projection.MediaProjection

import com.pridazo.sender.screen.ScreenMirrorCaster

/** Starts the screen mirror caster on the given projection. */
internal suspend fun mirrorStartCaster(
    c: ScreenMirrorCaster, proj: MediaProjection,
): Boolean = c.start(proj)
