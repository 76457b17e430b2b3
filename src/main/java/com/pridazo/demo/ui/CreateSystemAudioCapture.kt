package com.pridazo.demo.ui

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager

import com.pridazo.sender.capture.SystemAudioCapture

/**
 * Obtains the media projection, reports it through [onProjection] before the capture
 * starts, and returns the started capture or null if it could not start.
 */
internal suspend fun createSystemAudioCapture(
    app: Context,
    resultCode: Int,
    data: Intent,
    onProjection: (MediaProjection?) -> Unit,
): SystemAudioCapture? {
    val projection = (app.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
        .getMediaProjection(resultCode, data)
    // Reported before starting capture, so the caller holds the projection for cleanup even when
    // start fails and null is returned.
    onProjection(projection)
    val cc = SystemAudioCapture()
    // A capture that fails to start is not returned.
    return if (cc.start(projection)) cc else null
}
