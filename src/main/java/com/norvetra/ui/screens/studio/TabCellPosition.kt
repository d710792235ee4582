package com.norvetra.ui.screens.studio

/**
 * Represents the position of a tab cell in the document.
 */
data class TabCellPosition(
    val sectionIndex: Int,
    val blockIndex: Int,
    val measureIndex: Int,
    val columnIndex: Int,
    val stringNum: Int
)
