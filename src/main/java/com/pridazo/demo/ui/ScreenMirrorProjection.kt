/*
 * Turns the result code and Intent returned by a screen-capture consent request into a
 * MediaProjection through the system MediaProjectionManager.
 */
package com.pridazo.demo.ui

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager

@Suppress("DEPRECATION", "WrongConstant")
internal suspend fun screenMirrorProjection(app: Context, resultCode: Int, data: Intent): MediaProjection =
    (app.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
        .getMediaProjection(resultCode, data)
