/*
 * Outcome of a feedback submission: idle, success, or an error message.
 */
package com.norvetra.ui.screens.settings

sealed class FeedbackSubmitResult {
    data object Idle : FeedbackSubmitResult()
    data object Success : FeedbackSubmitResult()
    data class Error(val message: String) : FeedbackSubmitResult()
}
