/*
 * Tears down a direct audio cast by passing the referenced capture and generation to
 * CastEngine.cleanup.
 */
package com.pridazo.demo.ui

import android.content.Context

import com.pridazo.sender.capture.SystemAudioCapture

import kotlin.jvm.internal.Ref

suspend fun cleanupDirectAudioCast(app: Context, cap: Ref.ObjectRef<SystemAudioCapture?>, gen: Int) {
    CastEngine.cleanup(app, cap.element, null, gen)
}
