/*
 * Holds the feedback form's fields as state flows and submits them. submit reads the current text,
 * category and contact flag, adds app and device details, and posts them on the IO dispatcher. It
 * sets isSubmitting and submitResult for the screen to observe, and dismissError sets the result
 * back to Idle.
 */
package com.norvetra.ui.screens.settings

import android.content.Context
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvetra.data.sync.SyncConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * State + submission for [FeedbackScreen]. Posts the form as JSON to the
 * feedback endpoint and reports whether the request succeeded.
 */
class FeedbackViewModel : ViewModel() {

    private val _category = MutableStateFlow<String?>(null)
    val category: StateFlow<String?> = _category.asStateFlow()

    private val _text = MutableStateFlow("")
    val text: StateFlow<String> = _text.asStateFlow()

    private val _contactOk = MutableStateFlow(false)
    val contactOk: StateFlow<Boolean> = _contactOk.asStateFlow()

    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    /**
     * Starts as Idle. Only submit sets Success or Error, and only dismissError resets it.
     */
    private val _submitResult = MutableStateFlow<FeedbackSubmitResult>(FeedbackSubmitResult.Idle)
    val submitResult: StateFlow<FeedbackSubmitResult> = _submitResult.asStateFlow()

    fun setCategory(value: String?) { _category.value = value }
    fun setText(value: String) { _text.value = value }
    fun setContactOk(value: Boolean) { _contactOk.value = value }
    fun dismissError() { _submitResult.value = FeedbackSubmitResult.Idle }

    fun submit(context: Context) {
        val body = _text.value
        // A body under 10 characters returns before any request or state change, so submitResult
        // keeps its previous value.
        if (body.length < 10) return // too short to submit

        viewModelScope.launch(Dispatchers.IO) {
            _isSubmitting.value = true
            try {
                // Falls back to "1.0" when the version name is null or the lookup throws, so the
                // payload always carries an appVersion.
                val appVersion = try {
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
                } catch (_: Exception) {
                    "1.0"
                }
                val json = buildJsonObject {
                    put("text", body)
                    // The category key is left out when no category is selected.
                    _category.value?.let { put("category", it) }
                    put("contactOk", _contactOk.value)
                    put("page", "android/settings")
                    put("appVersion", appVersion)
                    put("androidVersion", Build.VERSION.RELEASE)
                    put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
                }.toString()

                // execute() blocks the calling thread, which the IO dispatcher above allows. The
                // server URL is read from the sync settings on each submit.
                val response = OkHttpClient().newCall(
                    Request.Builder()
                        // The app's server, as set in the sync settings.
                        .url("${SyncConfig.fromDataStore(context).serverUrl}/api/feedback")
                        .post(json.toRequestBody("application/json".toMediaType()))
                        .build()
                ).execute()

                // A status outside 200–299 becomes an Error with the code; for example, a 500
                // gives "Server error: 500".
                _submitResult.value = if (response.isSuccessful) {
                    FeedbackSubmitResult.Success
                } else {
                    FeedbackSubmitResult.Error("Server error: ${response.code}")
                }
                response.close()
            } catch (e: Exception) {
                // Any thrown failure is reported with its message, or with its class name when the
                // message is null.
                _submitResult.value = FeedbackSubmitResult.Error(e.message ?: e.javaClass.simpleName)
            } finally {
                // Cleared in finally, so the flag resets after success, a server error or an
                // exception.
                _isSubmitting.value = false
            }
        }
    }
}
