package com.norvetra.ui.screens.main

import androidx.compose.ui.graphics.vector.ImageVector
import com.norvetra.ui.navigation.Screen

/**
 * labelKey holds a key string, not a resource id. The bar maps it to a string resource when drawn.
 */
data class BottomNavItem(val screen: Screen, val labelKey: String, val icon: ImageVector)
