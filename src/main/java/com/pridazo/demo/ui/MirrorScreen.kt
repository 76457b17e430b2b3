/*
 * Builds the mirror screen, where the user picks a capture mode and a latency preset and then
 * starts a sound cast, a screen mirror or an HTTP stream. The segments read CastEngine's current
 * mode and preset, and each selection goes back through an action object, so the screen holds no
 * copy of its own. Info glyphs and the background hint all write a text into one shared infoDialog
 * state, and a single AlertDialog shows whichever text is set. The microphone mode asks for its
 * permission through micPermLauncher and starts the cast only after the grant.
 */
package com.pridazo.demo.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.pridazo.demo.ui.theme.Aurora
import com.pridazo.sender.capture.SystemAudioCapture.CaptureMode

/** Casting the phone's sound or screen, and the HTTP stream. */
@Composable
internal fun MirrorScreen(nav: NavHostController, actions: CastActions) {
    val s = L10n.s
    val ctx = LocalContext.current
    val infoDialog = remember { mutableStateOf<String?>(null) }
    // Only a granted result starts the mic cast; a denial does nothing and shows no message.
    val micPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) CastEngine.startDirectAudioCast(ctx, CaptureMode.MIC)
    }
    ScreenColumn(s.mirror, nav) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle(s.captureMode)
            Spacer(Modifier.width(6.dp))
            InfoIcon(MirrorScreenSoundInfoAction(s, infoDialog), s.captureMode)
        }
        // The same index order as MirrorScreenCaptureModeAction.
        val modeIndex = when (CastEngine.audioCaptureMode.value) {
            CaptureMode.SUBMIX -> 0
            CaptureMode.PLAYBACK_CAPTURE -> 1
            CaptureMode.MIC -> 2
        }
        Segmented(listOf(s.modeSubmix, s.modePlayback, s.modeMic), modeIndex, onSelect = MirrorScreenCaptureModeAction(ctx))
        SectionTitle(s.latency)
        Segmented(
            listOf(s.latencyUltraLow, s.latencyLow, s.latencyStable), CastEngine.latencyPreset.value.ordinal,
            onSelect = MirrorScreenLatencyAction(ctx),
        )
        // Gets the mic launcher and the mode state itself, so the action reads the mode at tap
        // time rather than when the screen was composed.
        PrimaryButton(s.castSound, onClick = MirrorScreenModeAction(ctx, micPermLauncher, actions, CastEngine.audioCaptureMode))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(s.mirrorInApp, color = Aurora.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.width(6.dp))
            InfoIcon(MirrorScreenSubtitleAction(s, infoDialog), s.mirrorInApp)
        }
        GlassButton(s.screenMirror, onClick = MirrorScreenCastAction(actions))
        GlassButton(s.httpStream, onClick = MirrorScreenHttpStreamAction(actions))
        // The stream URL line appears only while httpStreamUrl is non-null.
        CastEngine.httpStreamUrl.value?.let { Text(s.streamUrl + it, color = Aurora.cyan, fontSize = 14.sp) }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                s.bgKeepAction, Modifier.weight(1f).clickable(onClick = MirrorScreenBatteryAction(this, ctx)).padding(vertical = 8.dp),
                color = Aurora.textPrimary, fontSize = 15.sp,
            )
            // The hint glyph opens the shared dialog, while the text to its left runs the battery
            // action.
            Box(Modifier.clickable(onClick = MirrorScreenBgKeepHintAction(s, infoDialog)).padding(4.dp)) { MirrorScreenBgKeepIcon(s) }
        }
        // The same bar as on the main screen, so a cast can be stopped from here too.
        if (CastEngine.phase.value == CastPhase.CASTING) {
            CastingBar(CastEngine.castingDeviceName.value, CastEngine.startedAt.value, CastEngine.spectrum.value, StopCast)
        }
    }
    // One dialog serves every info text. The same close action clears the state for both the OK
    // button and an outside tap.
    infoDialog.value?.let { text ->
        val close = MirrorScreenClearInfoAction(infoDialog)
        AlertDialog(
            onDismissRequest = close,
            text = { Text(text) },
            confirmButton = { TextButton(onClick = close) { Text(s.ok) } },
        )
    }
}

/** A tappable info glyph that opens the info dialog about [topic]. */
@Composable
private fun InfoIcon(onClick: () -> Unit, topic: String) {
    Box(Modifier.clickable(onClick = onClick).padding(4.dp)) {
        Icon(Icons.Rounded.Info, contentDescription = topic, modifier = Modifier.size(16.dp), tint = Aurora.textDim)
    }
}
