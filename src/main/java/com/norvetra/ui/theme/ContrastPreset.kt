package com.norvetra.ui.theme

import com.norvetra.R

/**
 * Available contrast/color scheme presets.
 * Each preset maps to a Material3 [androidx.compose.material3.ColorScheme].
 */
enum class ContrastPreset(val labelRes: Int) {
    /**
     * NORMAL and DARK both resolve to NorveTraDarkColorScheme in NorveTraTheme.
     */
    NORMAL(R.string.contrast_normal),
    DARK(R.string.contrast_dark),
    HIGH_CONTRAST(R.string.contrast_high_contrast),
    STAGE(R.string.contrast_stage),
}
