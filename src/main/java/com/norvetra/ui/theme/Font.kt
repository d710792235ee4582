/*
 * Builds font families from bundled resources; each entry pairs a file with the weight Compose
 * matches against a TextStyle's fontWeight.
 */
package com.norvetra.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.norvetra.R

/**
 * Custom font families for NorveTra.
 */
val SyneFamily = FontFamily(
    Font(R.font.syne, FontWeight.Normal),
    Font(R.font.syne, FontWeight.Bold),
)

val DmMonoFamily = FontFamily(
    Font(R.font.dm_mono_regular, FontWeight.Normal),
    Font(R.font.dm_mono_medium, FontWeight.Medium),
)
