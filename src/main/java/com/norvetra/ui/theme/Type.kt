/*
 * Builds the app's Material 3 Typography from fifteen private TextStyle values, one per slot, and
 * exposes them only through NorveTraTypography. The display and headline styles and titleLarge use
 * SyneFamily, while titleMedium and every body and label style use DmMonoFamily. Title and label
 * styles are Medium weight and all others are Normal, so changing how a slot looks means editing
 * its private val here.
 */
package com.norvetra.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The largest style: the line height is 7sp taller than the 57sp font, and the negative letter
 * spacing is the only one in the scale.
 */
private val displayLarge = TextStyle(
    fontFamily = SyneFamily,
    fontWeight = FontWeight.Normal,
    fontSize = 57.sp,
    lineHeight = 64.sp,
    letterSpacing = (-0.25).sp
)

private val displayMedium = TextStyle(
    fontFamily = SyneFamily,
    fontWeight = FontWeight.Normal,
    fontSize = 45.sp,
    lineHeight = 52.sp,
    letterSpacing = 0.sp
)

private val displaySmall = TextStyle(
    fontFamily = SyneFamily,
    fontWeight = FontWeight.Normal,
    fontSize = 36.sp,
    lineHeight = 44.sp,
    letterSpacing = 0.sp
)

private val headlineLarge = TextStyle(
    fontFamily = SyneFamily,
    fontWeight = FontWeight.Normal,
    fontSize = 32.sp,
    lineHeight = 40.sp,
    letterSpacing = 0.sp
)

private val headlineMedium = TextStyle(
    fontFamily = SyneFamily,
    fontWeight = FontWeight.Normal,
    fontSize = 28.sp,
    lineHeight = 36.sp,
    letterSpacing = 0.sp
)

private val headlineSmall = TextStyle(
    fontFamily = SyneFamily,
    fontWeight = FontWeight.Normal,
    fontSize = 24.sp,
    lineHeight = 32.sp,
    letterSpacing = 0.sp
)

/**
 * titleLarge is the last SyneFamily style and the only Syne style at Medium weight, sitting
 * between the Syne display range and the DmMono text range.
 */
private val titleLarge = TextStyle(
    fontFamily = SyneFamily,
    fontWeight = FontWeight.Medium,
    fontSize = 22.sp,
    lineHeight = 28.sp,
    letterSpacing = 0.sp
)

/**
 * From here down, every style uses DmMonoFamily, with a positive letter spacing between 0.1sp and
 * 0.5sp.
 */
private val titleMedium = TextStyle(
    fontFamily = DmMonoFamily,
    fontWeight = FontWeight.Medium,
    fontSize = 16.sp,
    lineHeight = 24.sp,
    letterSpacing = 0.15.sp
)

private val titleSmall = TextStyle(
    fontFamily = DmMonoFamily,
    fontWeight = FontWeight.Medium,
    fontSize = 14.sp,
    lineHeight = 20.sp,
    letterSpacing = 0.1.sp
)

private val bodyLarge = TextStyle(
    fontFamily = DmMonoFamily,
    fontWeight = FontWeight.Normal,
    fontSize = 16.sp,
    lineHeight = 24.sp,
    letterSpacing = 0.5.sp
)

private val bodyMedium = TextStyle(
    fontFamily = DmMonoFamily,
    fontWeight = FontWeight.Normal,
    fontSize = 14.sp,
    lineHeight = 20.sp,
    letterSpacing = 0.25.sp
)

private val bodySmall = TextStyle(
    fontFamily = DmMonoFamily,
    fontWeight = FontWeight.Normal,
    fontSize = 12.sp,
    lineHeight = 16.sp,
    letterSpacing = 0.4.sp
)

/**
 * labelLarge has exactly the same family, weight, size, line height and spacing as titleSmall; the
 * two differ only in which slot they fill.
 */
private val labelLarge = TextStyle(
    fontFamily = DmMonoFamily,
    fontWeight = FontWeight.Medium,
    fontSize = 14.sp,
    lineHeight = 20.sp,
    letterSpacing = 0.1.sp
)

private val labelMedium = TextStyle(
    fontFamily = DmMonoFamily,
    fontWeight = FontWeight.Medium,
    fontSize = 12.sp,
    lineHeight = 16.sp,
    letterSpacing = 0.5.sp
)

/**
 * At 11sp this is the smallest font, yet it keeps the 16sp line height of labelMedium and
 * bodySmall.
 */
private val labelSmall = TextStyle(
    fontFamily = DmMonoFamily,
    fontWeight = FontWeight.Medium,
    fontSize = 11.sp,
    lineHeight = 16.sp,
    letterSpacing = 0.5.sp
)

/**
 * Every slot is passed explicitly, so no Material default style is left in this Typography.
 */
val NorveTraTypography = Typography(
    displayLarge = displayLarge,
    displayMedium = displayMedium,
    displaySmall = displaySmall,
    headlineLarge = headlineLarge,
    headlineMedium = headlineMedium,
    headlineSmall = headlineSmall,
    titleLarge = titleLarge,
    titleMedium = titleMedium,
    titleSmall = titleSmall,
    bodyLarge = bodyLarge,
    bodyMedium = bodyMedium,
    bodySmall = bodySmall,
    labelLarge = labelLarge,
    labelMedium = labelMedium,
    labelSmall = labelSmall
)
