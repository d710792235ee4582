package com.norvetra.ui.screens.viewer

/**
 * Available annotation tools.
 */
enum class AnnotationTool {
  /**
   * NONE is listed alongside the three tools rather than as a null value.
   */
  NONE, PEN, HIGHLIGHTER, ERASER
}
