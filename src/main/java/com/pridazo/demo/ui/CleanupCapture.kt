/*
 * Hands the capture, projection and session number to CastEngine's cleanup, whose work is not
 * shown here.
 */
package com.pridazo.demo.ui

import android.content.Context
import android.media.projection.MediaProjection

import com.pridazo.sender.capture.SystemAudioCapture

internal suspend fun cleanupCapture(
    app: Context,
    cc: SystemAudioCapture?,
    projection: MediaProjection?,
    gen: Int,
) {
    CastEngine.cleanup(app, cc, projection, gen)
}
