/*
 * Three zoom levels, each pairing a scale multiplier relative to MEDIUM's 1.0 with a string
 * resource that names it.
 */
package com.norvetra.ui.theme

import androidx.annotation.StringRes
import com.norvetra.R

enum class ZoomPreset(
    val scaleFactor: Float,
    @StringRes val labelRes: Int
) {
    SMALL(0.85f, R.string.zoom_small),
    MEDIUM(1.0f, R.string.zoom_medium),
    LARGE(1.3f, R.string.zoom_large)
}
