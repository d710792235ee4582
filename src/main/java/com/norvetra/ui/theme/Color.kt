package com.norvetra.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Dark color scheme (default).
 */
val NorveTraDarkColorScheme = darkColorScheme(
    primary = Color(0xFFD4BBFF),
    onPrimary = Color(0xFF38006B),
    primaryContainer = Color(0xFF5500A6),
    onPrimaryContainer = Color(0xFFEDDCFF),
    secondary = Color(0xFFCCC2DC),
    onSecondary = Color(0xFF332D41),
    secondaryContainer = Color(0xFF4A4458),
    onSecondaryContainer = Color(0xFFE8DEF8),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    background = Color(0xFF1C1B1F),
    onBackground = Color(0xFFE6E1E5),
    surface = Color(0xFF1C1B1F),
    onSurface = Color(0xFFE6E1E5),
    surfaceVariant = Color(0xFF49454F),
    onSurfaceVariant = Color(0xFFCAC4D0),
    outline = Color(0xFF938F99),
    outlineVariant = Color(0xFF49454F),
)

// Status colors (not part of M3 color scheme — custom extensions)
val NorveTraSyncLocked = Color(0xFF4CAF50)    // green
/**
 * Sync colors sit outside every color scheme, so they stay the same under each contrast preset and
 * in XR mode.
 */
val NorveTraSyncPending = Color(0xFFFF9800)   // amber
/**
 * Same value as error in NorveTraDarkColorScheme, but it is a separate constant, so changing one
 * leaves the other as it is.
 */
val NorveTraSyncError = Color(0xFFFFB4AB)     // light red

// Accent colors
val NorveTraAccentViolet = Color(0xFF7C3AED)
/**
 * The accents are in no scheme either, so switching themes leaves them unchanged.
 */
val NorveTraAccentVioletBright = Color(0xFFA855F7)

// Stage Mode background
val NorveTraStageBg = Color(0xFF0F0D13)

/**
 * High Contrast color scheme.
 * White text on true black background.
 */
val HighContrastColorScheme = darkColorScheme(
    primary = Color(0xFFFFFFFF),
    onPrimary = Color(0xFF000000),
    secondary = Color(0xFFFFFFFF),
    onSecondary = Color(0xFF000000),
    background = Color(0xFF000000),
    onBackground = Color(0xFFFFFFFF),
    surface = Color(0xFF000000),
    onSurface = Color(0xFFFFFFFF),
    surfaceVariant = Color(0xFF1A1A1A),
    onSurfaceVariant = Color(0xFFFFFFFF),
)

/**
 * Stage Mode color scheme.
 * Amber text and accents on dark gray surfaces.
 */
val StageColorScheme = darkColorScheme(
    primary = Color(0xFFFFB74D),
    onPrimary = Color(0xFF000000),
    secondary = Color(0xFFFFCC80),
    onSecondary = Color(0xFF000000),
    background = Color(0xFF1A1A1A),
    onBackground = Color(0xFFFFB74D),
    surface = Color(0xFF1A1A1A),
    onSurface = Color(0xFFFFCC80),
    surfaceVariant = Color(0xFF2A2A2A),
    onSurfaceVariant = Color(0xFFFFB74D),
)
