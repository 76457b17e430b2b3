package com.pridazo.demo.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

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

    /**
     * Alpha 0x14 is 20/255, about 8% white over the card.
     */
    val GlassBorder = Color(0x14FFFFFF)            // hairline
    val HairlineDivider = Color(0x38545458)        // translucent divider gray
    /**
     * Same value as Blue, so focus rings match the accent.
     */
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
    /**
     * Alpha 0x99 is 153/255, 60% opacity; tertiary's 0x4D is about 30%.
     */
    val TextSecondary = Color(0x99EBEBF5)
    val TextTertiary = Color(0x4DEBEBF5)

    /**
     * A getter, so each read builds a new Brush. Only the top stop is tinted; the lower two are
     * both pure black.
     */
    val bgGradient: Brush
        get() = Brush.verticalGradient(
            listOf(BackgroundTop, BackgroundDeep, BackgroundBottom)
        )
}
