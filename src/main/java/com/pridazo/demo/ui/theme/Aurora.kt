/*
 * Defines the app's dark visual theme: a shared palette, a Material 3 color scheme built from it,
 * a theme wrapper, an animated backdrop and a translucent panel modifier. PridaZoTheme hands the
 * scheme to MaterialTheme, AuroraBackground paints a vertical gradient with two drifting radial
 * glows behind its content, and glass gives any element a tinted fill, gradient border and colored
 * shadow. Every piece reads its colors from Aurora, so changing one palette value changes it
 * everywhere.
 */
package com.pridazo.demo.ui.theme

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Couleurs midnight aurora
object Aurora {
    val cyan = Color(0xFF22D3EE)
    val magenta = Color(0xFFD946EF)
    val moss = Color(0xFF84CC16)
    val amber = Color(0xFFF59E0B)

    val bgTop = Color(0xFF0D0520)
    val bgBottom = Color(0xFF030108)
    val surface = Color(0xFF070312)

    val textPrimary = Color(0xFFF0EEFF)
    val textSecondary = Color(0xFF8B87B8)
    val textDim = Color(0xFF6B6794)
    /**
     * Low-alpha tints of the accents, used as the fading stops of the glass border gradient.
     */
    val cyanSoft = cyan.copy(alpha = 0.14f)
    val magentaSoft = magenta.copy(alpha = 0.12f)
    val glassFill = Color.White.copy(alpha = 0.035f)
    val glassFillStrong = Color.White.copy(alpha = 0.07f)
    val glassStroke = Color.White.copy(alpha = 0.16f)

    /** The brand gradient, as the logo draws it. */
    val brandBrush: Brush = Brush.linearGradient(listOf(cyan, magenta))
}

/**
 * Roles not set here keep the darkColorScheme defaults.
 */
private val AuroraColorScheme = darkColorScheme(
    primary = Aurora.cyan,
    onPrimary = Color(0xFF00131A),
    secondary = Aurora.magenta,
    background = Aurora.bgTop,
    onBackground = Aurora.textPrimary,
    surface = Aurora.surface,
    onSurface = Aurora.textPrimary,
)

@Composable
fun PridaZoTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AuroraColorScheme,
        typography = Typography(),
        content = content
    )
}

/** Fond aurora animé (2 orbes) + contenu par-dessus. */
@Composable
fun AuroraBackground(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val transition = rememberInfiniteTransition(label = "aurora")
    // Runs linearly from 0 to 1 over 12 seconds and then back, so the orbs drift out and return
    // with no jump.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(12000, easing = LinearEasing), RepeatMode.Reverse),
        label = "phase",
    )
    Box(
        modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Aurora.bgTop, Aurora.bgBottom)))
            .drawBehind {
                // Because phase is read inside drawBehind, each animation frame only redraws this
                // layer and does not recompose the content.
                val w = size.width
                val h = size.height
                // At phase 0 this orb sits at (0.25w, 0.12h), and at phase 1 it sits at (0.5w,
                // 0.22h).
                val cx1 = w * (0.25f + 0.25f * phase)
                val cy1 = h * (0.12f + 0.1f * phase)
                drawCircleGlow(Offset(cx1, cy1), w * 0.75f, Aurora.cyan.copy(alpha = 0.16f))
                // Moves opposite to the first orb, from (0.82w, 0.82h) at phase 0 to (0.52w,
                // 0.70h) at phase 1.
                val cx2 = w * (0.82f - 0.3f * phase)
                val cy2 = h * (0.82f - 0.12f * phase)
                drawCircleGlow(Offset(cx2, cy2), w * 0.85f, Aurora.magenta.copy(alpha = 0.14f))
            },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/**
 * The gradient and the circle share one radius, so the color fades fully to transparent exactly at
 * the circle's edge.
 */
private fun DrawScope.drawCircleGlow(center: Offset, radius: Float, color: Color) {
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(color, Color.Transparent),
            center = center,
            radius = radius,
        ),
        radius = radius,
        center = center,
    )
}

/** Modifier "verre" : fond teinté + bordure dégradée + halo. */
fun Modifier.glass(radius: Dp = 24.dp, strong: Boolean = false): Modifier {
    val shape = RoundedCornerShape(radius)
    // Shadow comes first so it sits beneath the fill. With a nonzero elevation it also clips the
    // fill and border to the same rounded shape.
    return this
        .shadow(10.dp, shape, ambientColor = Aurora.magenta.copy(alpha = 0.35f), spotColor = Aurora.cyan.copy(alpha = 0.4f))
        .background(if (strong) Aurora.glassFillStrong else Aurora.glassFill, shape)
        .border(
            1.dp,
            Brush.linearGradient(listOf(Aurora.glassStroke, Aurora.cyanSoft, Aurora.magentaSoft)),
            shape,
        )
}
