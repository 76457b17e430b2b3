/*
 * Draws the logo on a Canvas as three concentric arcs above five rounded vertical bars, all
 * painted with one brush. An infinite transition moves a phase from 0 to 2π every 1400 ms. When
 * animated is true, that phase dims the arcs and ripples the bar heights. Otherwise the bars
 * follow the fixed level and the arcs keep their base alpha. Passing color replaces the
 * cyan-to-magenta gradient with a solid color.
 */
package com.pridazo.demo.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import com.pridazo.demo.ui.theme.Aurora
import kotlin.math.abs
import kotlin.math.sin

/** Logo: três arcos de sinal sobre cinco barras de nível, animadas ou fixas em `level`. */
@Composable
fun PridaZoLogo(
    modifier: Modifier = Modifier,
    animated: Boolean = false,
    level: Float = 0.5f,
    color: Color? = null,
) {
    // The transition keeps running even when animated is false. Its value is simply ignored in
    // that case.
    val inf = rememberInfiniteTransition(label = "logo")
    val anim by inf.animateFloat(
        initialValue = 0f, targetValue = (2f * Math.PI).toFloat(),
        animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Restart), label = "wave",
    )
    val brush = if (color != null) SolidColor(color)
                else Brush.linearGradient(listOf(Aurora.cyan, Aurora.magenta))

    Canvas(modifier) {
        val w = size.width; val h = size.height
        val cx = w / 2f; val arcY = h * 0.82f; val strokeW = w * 0.045f
        for (i in 0 until 3) {
            // With w = 100, the radii are 16, 29 and 42, and each arc is centred on (cx, arcY).
            val r = (0.13f * i + 0.16f) * w
            // Base alphas are 0.85, 0.63 and 0.41. Animation lowers them by up to 0.15 when sin is
            // near 0, and the result is never allowed below 0.15.
            var alpha = 0.85f - i * 0.22f
            if (animated) alpha -= (1 - sinNorm(anim)) * 0.15f
            val d = r * 2
            // A start of 200° with a 140° sweep ends at 340°, which gives an arc symmetric about
            // the top (270°).
            drawArc(
                brush = brush,
                startAngle = 200f, sweepAngle = 140f, useCenter = false,
                topLeft = Offset(cx - r, arcY - r), size = Size(d, d),
                alpha = alpha.coerceIn(0.15f, 1f),
                style = Stroke(width = strokeW, cap = StrokeCap.Round),
            )
        }

        val bars = 5
        val barW = w * 0.07f; val gap = w * 0.05f
        // startX is the centre of the first bar. With w = 100 the row is 55 wide, so the centres
        // fall at 26, 38, 50, 62 and 74.
        val startX = cx - ((bars * barW + (bars - 1) * gap) / 2f) + barW / 2f
        val baseline = h * 0.66f
        val relH = floatArrayOf(0.35f, 0.7f, 1f, 0.7f, 0.35f)
        for (i in 0 until bars) {
            // Each bar's phase is shifted by 0.9 rad, which keeps amp between 0 and 1. The level
            // value is used without clamping.
            val amp = if (animated)
                ((sin(anim + i * 0.9f)) * 0.5f + 0.5f).toFloat()
            else level
            // For the middle bar with amp 0.5, this gives (0.42·0.725 + 0.1)·h ≈ 0.40h. The 0.1
            // term keeps every bar visible.
            val hh = (relH[i] * 0.42f * (amp * 0.55f + 0.45f) + 0.1f) * h
            val x = startX + i * (barW + gap)
            drawLine(
                brush = brush,
                start = Offset(x, baseline), end = Offset(x, baseline - hh),
                strokeWidth = barW, cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * abs keeps the result between 0 and 1, so the arc dimming stays between 0 and 0.15.
 */
private fun sinNorm(a: Float): Float = abs(sin(a))
