package com.norvetra.ui.screens.settings

/**
 * A category for a structured feedback submission, shown with an emoji and a label.
 */
data class FeedbackCategory(val id: String, val emoji: String, val label: String)
