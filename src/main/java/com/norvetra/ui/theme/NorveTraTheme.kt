package com.norvetra.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

/**
 * NorveTra Material3 Theme.
 *
 * - [zoomPreset]: scales [Typography] font sizes by the preset's [ZoomPreset.scaleFactor].
 * - [contrastPreset]: selects the color scheme (normal/dark, high-contrast, stage).
 * - [isXrMode]: when true, uses the high-contrast scheme and applies a 20 % typography scale boost.
 */
@Composable
fun NorveTraTheme(
    zoomPreset: ZoomPreset = ZoomPreset.MEDIUM,
    contrastPreset: ContrastPreset = ContrastPreset.NORMAL,
    isXrMode: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Color scheme: XR always uses HighContrast; otherwise selected by ContrastPreset
    val colorScheme = when {
        // Checked first, so XR mode overrides every contrastPreset, STAGE included.
        isXrMode -> HighContrastColorScheme
        contrastPreset == ContrastPreset.STAGE -> StageColorScheme
        // NORMAL and DARK both fall through to the default dark scheme.
        contrastPreset == ContrastPreset.HIGH_CONTRAST -> HighContrastColorScheme
        else -> NorveTraDarkColorScheme
    }

    // Typography scale: XR mode applies a 20% boost on top of the zoom preset
    val effectiveScaleFactor = when {
        // The boost multiplies the preset factor, so a scaleFactor of 1.5 becomes 1.8 in XR mode.
        isXrMode -> zoomPreset.scaleFactor * 1.2f
        else -> zoomPreset.scaleFactor
    }

    // Only fontSize is scaled; lineHeight, letterSpacing and other fields keep their
    // NorveTraTypography values.
    val scaledTypography = Typography(
        displayLarge = scaleTextStyle(NorveTraTypography.displayLarge, effectiveScaleFactor),
        displayMedium = scaleTextStyle(NorveTraTypography.displayMedium, effectiveScaleFactor),
        displaySmall = scaleTextStyle(NorveTraTypography.displaySmall, effectiveScaleFactor),
        headlineLarge = scaleTextStyle(NorveTraTypography.headlineLarge, effectiveScaleFactor),
        headlineMedium = scaleTextStyle(NorveTraTypography.headlineMedium, effectiveScaleFactor),
        headlineSmall = scaleTextStyle(NorveTraTypography.headlineSmall, effectiveScaleFactor),
        titleLarge = scaleTextStyle(NorveTraTypography.titleLarge, effectiveScaleFactor),
        titleMedium = scaleTextStyle(NorveTraTypography.titleMedium, effectiveScaleFactor),
        titleSmall = scaleTextStyle(NorveTraTypography.titleSmall, effectiveScaleFactor),
        bodyLarge = scaleTextStyle(NorveTraTypography.bodyLarge, effectiveScaleFactor),
        bodyMedium = scaleTextStyle(NorveTraTypography.bodyMedium, effectiveScaleFactor),
        bodySmall = scaleTextStyle(NorveTraTypography.bodySmall, effectiveScaleFactor),
        labelLarge = scaleTextStyle(NorveTraTypography.labelLarge, effectiveScaleFactor),
        labelMedium = scaleTextStyle(NorveTraTypography.labelMedium, effectiveScaleFactor),
        labelSmall = scaleTextStyle(NorveTraTypography.labelSmall, effectiveScaleFactor),
    )

    // Only colors and typography are set; shapes keep the Material3 defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = scaledTypography,
        content = content,
    )
}

/** Applies a scale factor to a [TextStyle]'s fontSize. */
private fun scaleTextStyle(style: TextStyle, factor: Float): TextStyle =
    style.copy(fontSize = style.fontSize * factor)
