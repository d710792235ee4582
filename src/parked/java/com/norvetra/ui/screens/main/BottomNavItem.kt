package com.norvetra.ui.screens.main

import androidx.compose.ui.graphics.vector.ImageVector
import com.norvetra.ui.navigation.Screen

/**
 * Private top-level class, so only code in this file can use it.
 */
private data class BottomNavItem(
    val screen: Screen,
    val label: String,
    val icon: ImageVector
)
