/*
 * Holds whether onboarding is complete as an immutable value.
 */
package com.norvetra.data.repository

data class OnboardingState(
    val isComplete: Boolean,
)
