/*
 * Turns a selected audio capture option index into a SystemAudioCapture mode and stores it through
 * CastEngine.
 */
package com.pridazo.demo.ui

import android.content.Context

import com.pridazo.sender.capture.SystemAudioCapture

internal class MirrorScreenCaptureModeAction(
  private val ctx: Context,
) : (Int) -> Unit {
  override fun invoke(it: Int) {
    // 0 maps to SUBMIX and 1 to PLAYBACK_CAPTURE; any other index, negatives included, falls back
    // to MIC.
    val mode =
      when (it) {
        0 -> SystemAudioCapture.CaptureMode.SUBMIX
        1 -> SystemAudioCapture.CaptureMode.PLAYBACK_CAPTURE
        else -> SystemAudioCapture.CaptureMode.MIC
      }
    CastEngine.setAudioCaptureMode(ctx, mode)
  }
}
