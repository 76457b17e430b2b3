/*
 * Reusable Compose widgets for a casting screen: styled buttons, a segmented selector, an
 * elapsed-time readout, two animated bar visualizers, a device chip, a volume row and the status
 * bar that combines them. CastingBar stacks DurationText, SpectrumBars, an optional VolumeRow and
 * a GlassButton, so its arguments flow straight into those children. VolumeRow reads volume state
 * from CastEngine and sends slider and mute input back to it, so CastEngine holds the volume
 * state. DurationText polls the clock every 500 ms, while SpectrumBars redraws on every frame and
 * keeps a remembered smoothing buffer between draws.
 */
package com.pridazo.demo.ui

import android.os.SystemClock
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridazo.demo.ui.theme.Aurora
import com.pridazo.demo.ui.theme.glass
import kotlin.math.sin
import kotlinx.coroutines.delay

// ── Primitives ────────────────────────────────────────────────────────────────

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text, modifier = modifier, color = Aurora.textSecondary,
        fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Both branches must give a Brush, so the disabled fill is a two-stop gradient of one colour,
    // which draws flat; clickable(enabled = false) then drops taps without changing the look any
    // further.
    Box(
        modifier = Modifier.fillMaxWidth().height(56.dp)
            .background(
                if (enabled) Aurora.brandBrush else Brush.linearGradient(listOf(Aurora.textDim, Aurora.textDim)),
                RoundedCornerShape(28.dp)
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color(0xFF00131A), fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun GlassButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Disabled state is shown only through alpha, which comes after glass and clickable in the
    // chain and so fades the layers after it, including the label; clickable(enabled = false)
    // still ignores taps.
    Box(
        modifier = Modifier.fillMaxWidth().height(54.dp)
            .glass(27.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.5f),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Aurora.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun Segmented(
    options: List<String>, selectedIndex: Int, enabled: Boolean = true,
    onSelect: (Int) -> Unit,
) {
    // Padding after glass insets the options by 4 dp inside the glass surface, and the whole row
    // dims to 0.45 alpha when disabled.
    Row(
        modifier = Modifier.fillMaxWidth().glass(16.dp).padding(4.dp)
            .alpha(if (enabled) 1f else 0.45f),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each option gets weight 1f, so all share the width equally; if selectedIndex matches no
        // index, nothing is highlighted, and tapping the already selected option still calls
        // onSelect.
        options.forEachIndexed { i, o ->
            val sel = i == selectedIndex
            Box(
                modifier = Modifier.weight(1f).height(40.dp)
                    .background(
                        if (sel) Aurora.brandBrush else Brush.linearGradient(listOf(Color.Transparent, Color.Transparent)),
                        RoundedCornerShape(12.dp)
                    )
                    .clickable(enabled = enabled) { onSelect(i) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    o, fontSize = 14.sp,
                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                    color = if (sel) Color(0xFF00131A) else Aurora.textSecondary,
                )
            }
        }
    }
}

// ── Streaming duration (ticks from the given start time) ──────────────────────

@Composable
fun DurationText(startedAtElapsedMs: Long, modifier: Modifier = Modifier) {
    // Holding the time in state means each write from the loop below recomposes the text.
    val now = remember { mutableStateOf(SystemClock.elapsedRealtime()) }
    // Keyed on the start time, so a new start cancels and restarts the loop; with a start of zero
    // or less the loop never runs and the readout stays at 00:00.
    LaunchedEffect(startedAtElapsedMs) {
        while (startedAtElapsedMs > 0) {
            now.value = SystemClock.elapsedRealtime()
            delay(500)
        }
    }
    // For example, now minus start of 3,725,400 ms gives 3725 s; coerceAtLeast(0) keeps a start
    // later than now from showing a negative time.
    val secs = if (startedAtElapsedMs > 0) ((now.value - startedAtElapsedMs) / 1000).coerceAtLeast(0) else 0L
    val h = secs / 3600; val m = (secs % 3600) / 60; val s = secs % 60
    // 3725 s gives h = 1, m = 2, s = 5 and reads "1:02:05"; 65 s has h = 0 and reads "01:05", so
    // hours appear only once reached.
    val text = if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    Text(
        text, modifier = modifier, color = Aurora.cyan,
        fontSize = 28.sp, fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
    )
}

// ── Animated waveform bars ────────────────────────────────────────────────────

@Composable
fun WaveBars(level: Float, modifier: Modifier = Modifier, bars: Int = 24) {
    // Phase sweeps 0 to 2π every 1100 ms and restarts; since sine is periodic over 2π, the jump
    // back is seamless.
    val tr = rememberInfiniteTransition(label = "wave")
    val phase by tr.animateFloat(
        0f, (2 * Math.PI).toFloat(),
        infiniteRepeatable(tween(1100), RepeatMode.Restart), label = "p"
    )
    val brush = Aurora.brandBrush
    Canvas(modifier) {
        // For a 480 px width and 24 bars, gap = 480 / 48 = 10 px and barW = (480 − 10·25) / 24 ≈
        // 9.58 px, leaving a gap before, between and after every bar.
        val gap = size.width / (bars * 2)
        val barW = (size.width - gap * (bars + 1)) / bars
        val mid = size.height / 2
        // Maps level 0..1 to an amplitude of 0.12..1, so bars keep moving even at zero level.
        val ampBase = level * 0.88f + 0.12f
        for (i in 0 until bars) {
            // per-bar phase offset so the bars move independently
            val v = (sin(phase + i * 0.55f) * 0.5f + 0.5f).let { it * ampBase }
            // Height is at most 85% of the canvas and never below 4%, so a bar never disappears at
            // a sine trough.
            val h = (size.height * 0.85f * v).coerceAtLeast(size.height * 0.04f)
            // x is the bar's centre because drawLine centres its stroke of width barW on the line;
            // the round caps add barW / 2 beyond each end.
            val x = gap + i * (barW + gap) + barW / 2
            drawLine(
                brush = brush, start = Offset(x, mid - h / 2), end = Offset(x, mid + h / 2),
                strokeWidth = barW, cap = StrokeCap.Round
            )
        }
    }
}

// Spectrum visualizer: draws the given magnitudes, with each bar smoothed
// frame-over-frame for a fluid animation rather than jittering raw values.
@Composable
fun SpectrumBars(spectrum: FloatArray, modifier: Modifier = Modifier) {
    // Always 24 slots whatever the spectrum size: extra input values are ignored and missing ones
    // read as 0. The array is mutated during drawing and is not state, so it persists across
    // recompositions without triggering any itself.
    val displayed = remember { FloatArray(24) }
    // Receives the frame time each frame; its only use is to invalidate the Canvas so the
    // smoothing below advances every frame.
    var tick by remember { mutableStateOf(0L) }
    // Drive a frame loop so we can smooth `displayed` toward the latest `spectrum`
    // snapshot continuously, independent of how often `spectrum` itself updates.
    LaunchedEffect(Unit) {
        while (true) {
            // Runs for as long as this composable stays in composition and is cancelled when it
            // leaves.
            withFrameNanos { tick = it }
        }
    }
    val brush = Aurora.brandBrush
    Canvas(modifier) {
        // Read FIRST so the state read is tracked and re-draws every frame (even if
        // the new values end up indistinguishable after smoothing/clamping).
        @Suppress("UNUSED_EXPRESSION") tick
        val n = displayed.size
        // With 24 bars and a 576 px width, gap = 576 / 57.6 = 10 px and barW = (576 − 250) / 24 ≈
        // 13.58 px.
        val gap = size.width / (n * 2.4f)
        val barW = (size.width - gap * (n + 1)) / n
        val mid = size.height / 2
        for (i in 0 until n) {
            val target = spectrum.getOrNull(i) ?: 0f
            // Attack-fast / decay-slow: jump up immediately, fall off gradually.
            displayed[i] = if (target >= displayed[i]) target
                else displayed[i] * 0.80f + target * 0.20f
            // Decay example: shown 0.5 with target 0.1 becomes 0.5·0.8 + 0.1·0.2 = 0.42 on this
            // frame; because it runs once per draw, the fall-off speed depends on the frame rate.
            val v = displayed[i]
            // Height ranges from a 3% floor up to 92% of the canvas for a value of 1.
            val h = (size.height * 0.92f * v).coerceAtLeast(size.height * 0.03f)
            val x = gap + i * (barW + gap) + barW / 2
            drawLine(
                brush = brush, start = Offset(x, mid - h / 2), end = Offset(x, mid + h / 2),
                strokeWidth = barW, cap = StrokeCap.Round
            )
        }
    }
}

// ── Device chip ───────────────────────────────────────────────────────────────

@Composable
fun DeviceChip(name: String?, sub: String?, connected: Boolean, onClick: () -> Unit) {
    // The dot colour shows whether a device is connected, a null name falls back to a localized
    // prompt, and the sub line is left out entirely when null.
    Row(
        modifier = Modifier.glass(22.dp).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // RoundedCornerShape(50) is a 50 percent corner radius, which turns the 9 dp square into a
        // circle.
        Box(
            modifier = Modifier.size(9.dp)
                .background(if (connected) Aurora.cyan else Aurora.textDim, RoundedCornerShape(50))
        )
        Spacer(Modifier.width(8.dp))
        Column {
            Text(name ?: L10n.s.selectDevice, color = Aurora.textPrimary,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (sub != null)
                Text(sub, color = Aurora.textDim, fontSize = 11.sp)
        }
        Spacer(Modifier.width(6.dp))
        Text("▾", color = Aurora.textSecondary, fontSize = 14.sp)
    }
}

// ── Coming Soon tag ──────────────────────────────────────────────────────────

@Composable
fun ComingSoonTag(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so size or position given from outside wraps the
    // background and padding.
    Box(
        modifier = modifier
            .background(Aurora.magentaSoft, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    ) {
        Text(L10n.s.comingSoon, color = Aurora.textPrimary, fontSize = 10.sp)
    }
}

// ── Device-level volume row ───────────────────────────────────────────────────

@Composable
fun VolumeRow() {
    val s = L10n.s
    // Reading these through delegation subscribes VolumeRow to CastEngine's state, so changes made
    // elsewhere recompose it.
    val pct by CastEngine.volumePct
    val muted by CastEngine.muted
    val warn by CastEngine.volumeWarn
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Muting only flips the muted flag read above; the slider keeps showing pct.
            IconButton(onClick = { CastEngine.toggleMuted() }) {
                Icon(
                    if (muted) Icons.Rounded.VolumeOff else Icons.Rounded.VolumeUp,
                    contentDescription = s.volumeLabel,
                    tint = Aurora.cyan,
                )
            }
            // The thumb position comes from pct, so it moves only as CastEngine updates pct; each
            // drag step is truncated, so 42.9 is sent as 42.
            Slider(
                value = pct.toFloat(),
                onValueChange = { CastEngine.setVolume(it.toInt()) },
                valueRange = 0f..100f,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            // Minimum-width readout so the slider track (and its thumb) shifts less as
            // the text goes 9% -> 10% -> 100%.
            Text("$pct%", fontSize = 12.sp, color = Aurora.textDim,
                modifier = Modifier.widthIn(min = 34.dp))
        }
        // The start padding indents the warning past the icon button, so it sits under the slider.
        if (warn) Text(
            s.volumeUnsupported,
            fontSize = 11.sp, color = Aurora.magenta,
            modifier = Modifier.padding(start = 48.dp, top = 2.dp),
        )
    }
}

// ── Casting status bar ───────────────────────────────────────────────────────

@Composable
fun CastingBar(deviceName: String, startedAt: Long, spectrum: FloatArray, onStop: () -> Unit) {
    // With visible fixed to true, the content shows whenever CastingBar is composed.
    AnimatedVisibility(visible = true) {
        Column(
            modifier = Modifier.fillMaxWidth().glass(24.dp, strong = true).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(L10n.s.castingTo + " " + deviceName, color = Aurora.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            // startedAt must be on the SystemClock.elapsedRealtime scale; a value of 0 or less
            // shows 00:00.
            DurationText(startedAt)
            Spacer(Modifier.height(12.dp))
            // The raw spectrum is passed through unchanged; smoothing happens inside SpectrumBars.
            SpectrumBars(spectrum = spectrum, modifier = Modifier.fillMaxWidth().height(56.dp))
            // Device-level volume, shown only while volume control is active.
            if (CastEngine.volumeActive.value) { Spacer(Modifier.height(10.dp)); VolumeRow() }
            Spacer(Modifier.height(14.dp))
            GlassButton(L10n.s.stop, onClick = onStop)
        }
    }
}

private fun Modifier.weight1(): Modifier = this
