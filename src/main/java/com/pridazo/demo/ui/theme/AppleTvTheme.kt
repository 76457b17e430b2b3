/*
 * Defines a dark colour palette as one object of constant colours, plus a card composable built
 * for remote and D-pad navigation whose defaults draw on that palette. The card keeps focus in
 * local state set by onFocusChanged and reads pressed state from a MutableInteractionSource shared
 * with focusable and clickable. Both states drive an animated scale and background, and a border
 * picked per state. A preview key handler catches select and enter keys before clickable sees
 * them.
 */
package com.pridazo.demo.ui.theme

import android.view.KeyEvent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp


/**
 * Apple TV / Apple Music inspired design tokens: a near-black page with dark, quiet
 * rounded "grouped" cards a step lighter than the page, and Apple's vivid system accents.
 */
object AppleTvTheme {
    // Backgrounds — Apple's dark base is near-black with a whisper of blue.
    val BackgroundDeep = Color(0xFF000000)
    val BackgroundTop = Color(0xFF0B0C10)
    val BackgroundBottom = Color(0xFF000000)

    // Grouped-surface cards — dark and quiet (≈ #1C1C1E, the page lightened a step).
    val GroupedSurface = Color(0xFF1C1C1E)
    val ElevatedSurface = Color(0xFF2C2C2E)
    val ElevatedSurfaceActive = Color(0xFF3A3A3C)

    // Segmented-control track / thumb.
    val SegmentedTrack = Color(0xFF252528)
    val SegmentedThumb = Color(0xFF48484A)

    // Aliases of the grouped-surface tones.
    val GlassSurface = GroupedSurface
    val GlassSurfaceActive = ElevatedSurface
    val GlassSurfaceElevated = ElevatedSurfaceActive

    val GlassBorder = Color(0x14FFFFFF)            // hairline
    val HairlineDivider = Color(0x38545458)        // translucent divider gray
    val GlassBorderFocused = Color(0xFF0A84FF)
    val GlassBorderFocusedAlt: Color = Color(0xFFFFFFFF)

    // Apple system accents — vivid, on black.
    val Blue = Color(0xFF0A84FF)
    val Green = Color(0xFF30D158)
    val Orange = Color(0xFFFF9F0A)
    val Red = Color(0xFFFF453A)
    val Indigo = Color(0xFF5E5CE6)
    val Teal = Color(0xFF64D2FF)

    // Text — SF-style greys.
    val TextPrimary = Color(0xFFFFFFFF)
    val TextSecondary = Color(0x99EBEBF5)
    val TextTertiary = Color(0x4DEBEBF5)

    /**
     * A getter rather than a stored value, so each read builds a new vertical Brush running from
     * BackgroundTop at the top, through BackgroundDeep, to BackgroundBottom.
     */
    val bgGradient: Brush
        get() = Brush.verticalGradient(
            listOf(BackgroundTop, BackgroundDeep, BackgroundBottom)
        )

    val background = Color(0xFF000000)
    val shellTint = Color(0xFF040611)

    val surface = Color(0xFF111111)
    val surfaceVariant = Color(0xFF1D1D1F)
    /**
     * On the JVM the lowercase properties would get the same getter names as their capitalised
     * namesakes (getElevatedSurface, getGlassBorder, getRed, getBlue), so JvmName renames them to
     * avoid the clash.
     */
    @get:JvmName("getElevatedSurfaceTv") val elevatedSurface = Color(0x241D1D1F)
    @get:JvmName("getElevatedSurfaceActiveTv") val elevatedSurfaceActive = Color(0x332A2A2E)
    @get:JvmName("getGlassBorderTv") val glassBorder = Color(0x33FFFFFF)
    val panelBorder = Color(0x29404040)
    val panelBackdrop = Color(0x121D1D1F)

    val primary = Color.White
    val onPrimary = Color(0xFF000000)
    val mutedText = Color(0xFFA1A1A6)

    /**
     * Same colours as Red and Blue under lowercase names.
     */
    @get:JvmName("getRedTv") val red = Red
    @get:JvmName("getBlueTv") val blue = Blue
}

/**
 * The backgroundColor default reads the earlier selected parameter: a selected card rests on
 * elevatedSurface, and an unselected one is transparent. Callers can override either.
 */
@Composable
fun TvFocusableCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(14.dp),
    selected: Boolean = false,
    showRestingBorder: Boolean = false,
    focusedBorderColor: Color = Color.White,
    backgroundColor: Color = if (selected) AppleTvTheme.elevatedSurface else Color.Transparent,
    pressedBackgroundColor: Color = AppleTvTheme.elevatedSurfaceActive,
    contentPadding: PaddingValues = PaddingValues(14.dp),
    content: @Composable BoxScope.(isFocused: Boolean) -> Unit,
) {
    // Written only by onFocusChanged further down; the same value drives the animations and the
    // border and is handed to content.
    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // Press outranks focus. A card that is focused and pressed targets 0.98, a card that is only
    // focused targets 1.04, and any other card targets 1. A damping ratio of 1 lets the spring
    // settle without overshoot.
    val scale by animateFloatAsState(
        targetValue = when {
            isPressed -> 0.98f
            isFocused -> 1.04f
            else -> 1f
        },
        animationSpec = spring(dampingRatio = 1f, stiffness = 1500f),
        label = "apple_surface_scale",
    )
    val background by animateColorAsState(
        targetValue = when {
            isPressed -> pressedBackgroundColor
            // While focused, the caller's backgroundColor is ignored in favour of the theme's
            // active surface.
            isFocused -> AppleTvTheme.elevatedSurfaceActive
            else -> backgroundColor
        },
        label = "apple_surface_bg",
    )

    // The border switches at once with no animation. Focus wins over everything else. The blue
    // selected border and the 0.5 dp resting border appear only when showRestingBorder is true.
    val border = when {
        isFocused -> BorderStroke(2.5.dp, focusedBorderColor)
        selected && showRestingBorder -> BorderStroke(1.dp, AppleTvTheme.blue.copy(alpha = 0.85f))
        showRestingBorder -> BorderStroke(0.5.dp, AppleTvTheme.glassBorder)
        else -> null
    }

    // Modifier order matters here. Scale comes first, so the border grows with the card. Clip
    // comes before background, so the fill follows the shape. onFocusChanged sits before
    // focusable, so it sees that node's focus. Padding comes last, so content sits inside the
    // border.
    Box(
        modifier = modifier
            .scale(scale)
            .clip(shape)
            .background(background)
            .then(if (border != null) Modifier.border(border, shape) else Modifier)
            .onFocusChanged { focusState -> isFocused = focusState.isFocused }
            .focusable(true, interactionSource)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .onPreviewKeyEvent { keyEvent ->
                // Remote select/enter keys click on key down and are consumed on both down and up
                val native = keyEvent.nativeKeyEvent
                // Only these three key codes are taken over; every other key falls through.
                if (native.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    native.keyCode == KeyEvent.KEYCODE_ENTER ||
                    native.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                ) {
                    if (native.action == KeyEvent.ACTION_DOWN) {
                        onClick()
                    }
                    // Consuming both the down and the up event keeps clickable from also handling
                    // the key, so one press gives only the single onClick fired on key down.
                    true
                } else {
                    // Arrow keys and other keys are left unconsumed, so focus can still move
                    // between cards.
                    false
                }
            }
            .padding(contentPadding),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Content gets the focus flag so it can restyle itself, for example its text, when
        // focused.
        content(isFocused)
    }
}
