/*
 * Connects onboarding UI to OnboardingRepository: completion is read as a flow and written from a
 * coroutine.
 */
package com.norvetra.ui.screens.onboarding

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norvetra.data.repository.OnboardingRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class OnboardingViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Uses the application context, which outlives any single activity.
     */
    private val onboardingRepository = OnboardingRepository(application.applicationContext)

    val isComplete: Flow<Boolean> = onboardingRepository.isOnboardingComplete

    fun markComplete() {
        // The write runs in viewModelScope, so clearing the ViewModel first cancels it.
        viewModelScope.launch {
            onboardingRepository.markOnboardingComplete()
        }
    }
}
