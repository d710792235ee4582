/*
 * Picks the root layout from the current window width: tablet layout at the expanded size class,
 * phone layout otherwise.
 */
package com.norvetra.ui.screens.main

import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.window.core.layout.WindowWidthSizeClass

@Composable
fun AdaptiveRootScreen() {
    val windowSizeClass = currentWindowAdaptiveInfo().windowSizeClass
    // Compact and medium widths both fall through to MainScreen.
    val isTablet = windowSizeClass.windowWidthSizeClass == WindowWidthSizeClass.EXPANDED

    if (isTablet) TabletMainScreen() else MainScreen()
}
