/*
 * Starts audio casting in the capture mode held in activeMode when the callback runs, and handles
 * the check each mode needs first. SUBMIX starts straight away through CastEngine. MIC starts only
 * if RECORD_AUDIO is already granted and otherwise launches the permission request.
 * PLAYBACK_CAPTURE goes to CastActions on Android 10 and later, and older devices drop back to
 * SUBMIX.
 */
package com.pridazo.demo.ui

import android.content.Context
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

import com.pridazo.sender.capture.SystemAudioCapture

internal class MirrorScreenModeAction(
  private val ctx: Context,
  private val micPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
  private val actions: CastActions,
  private val activeMode: MutableState<SystemAudioCapture.CaptureMode>,
) : () -> Unit {
  override fun invoke() {
    when (activeMode.value) {
      SystemAudioCapture.CaptureMode.SUBMIX ->
        CastEngine.startDirectAudioCast(ctx, activeMode.value)
      SystemAudioCapture.CaptureMode.MIC -> {
        if (
          android.content.pm.PackageManager.PERMISSION_GRANTED ==
            ContextCompat.checkSelfPermission(
              ctx,
              android.Manifest.permission.RECORD_AUDIO,
            )
        ) {
          CastEngine.startDirectAudioCast(ctx, activeMode.value)
        } else {
          // This branch only asks for the permission and does not start the cast itself.
          micPermLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
        }
      }
      SystemAudioCapture.CaptureMode.PLAYBACK_CAPTURE -> {
        // Playback capture relies on Android 10 (API 29) APIs, so older versions take the fallback
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          actions.requestSystemAudioCast()
        } else {
          // < 10: fall back to submix
          CastEngine.setAudioCaptureMode(ctx, SystemAudioCapture.CaptureMode.SUBMIX)
          // The stored mode is also switched to SUBMIX, so the saved setting matches the mode that
          // actually runs on this device.
          CastEngine.startDirectAudioCast(ctx, SystemAudioCapture.CaptureMode.SUBMIX)
        }
      }
    }
  }
}
