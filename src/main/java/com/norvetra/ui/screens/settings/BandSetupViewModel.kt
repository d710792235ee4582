package com.norvetra.ui.screens.settings

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.norvetra.NorveTraApplication
import com.norvetra.data.sync.SyncConfig
import com.norvetra.util.QrGenerator
import com.norvetra.util.toImageBitmap
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Backs [BandSetupScreen] with the join URL and its QR bitmap.
 *
 * Both [joinUrl] and [qrBitmap] are derived from the API key in [SyncConfig]
 * and are refreshed whenever the sync configuration changes.
 */
class BandSetupViewModel(private val context: Context) : ViewModel() {

    /**
     * Empty until the first config arrives, and again whenever the key is blank.
     */
    private val _joinUrl = MutableStateFlow("")
    val joinUrl: StateFlow<String> = _joinUrl.asStateFlow()

    private val _qrBitmap = MutableStateFlow<ImageBitmap?>(null)
    val qrBitmap: StateFlow<ImageBitmap?> = _qrBitmap.asStateFlow()

    init {
        viewModelScope.launch {
            // Runs for the view model's lifetime, so a key change in sync settings rebuilds both
            // the URL and the bitmap.
            SyncConfig.flow(context).collect { config ->
                if (config.apiKey.isBlank()) {
                    // No key yet: clear the URL and the QR code.
                    _joinUrl.value = ""
                    _qrBitmap.value = null
                } else {
                    // The app's own join link (host norvetra.app, key as the last path segment),
                    // so the shared QR opens in the app and the card can show the key.
                    val url = "https://norvetra.app/join/${config.apiKey}"
                    _joinUrl.value = url
                    // Set after the URL, so a collector can briefly see the new URL paired with
                    // the previous bitmap.
                    _qrBitmap.value = QrGenerator.generateBitMatrix(url).toImageBitmap()
                }
            }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // Throws if the application key is absent or the app is not a NorveTraApplication.
                // Passing the application context keeps an activity from being held.
                val app = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as NorveTraApplication
                return BandSetupViewModel(app.applicationContext) as T
            }
        }
    }
}
