/*
 * Builds a LiveStatePayload from playback state and hands it to a push function. Calls are skipped
 * when the API key is blank or the state equals the last one sent. lastPayload is the only shared
 * state, and reset clears it so an unchanged state is pushed again.
 */
package com.norvetra.data.sync

class CloudLivePusher internal constructor(
    private val apiKeyProvider: () -> String,
    private val serverUrlProvider: () -> String,
    private val pushFn: (apiKey: String, serverUrl: String, payload: LiveStatePayload) -> Unit = { _, _, _ -> },
) {
    // Last payload handed on; while null, the next call with a non-blank key always pushes.
    private var lastPayload: LiveStatePayload? = null

    fun onStateChanged(
        songTitle: String,
        songId: String?,
        fileType: String?,
        sectionName: String?,
        scrollPosition: Float,
        bpm: Int?,
        isPlaying: Boolean,
    ) {
        // Both providers are read on every call, so a changed key takes effect at once; a blank
        // key returns before lastPayload is touched.
        val apiKey = apiKeyProvider()
        if (apiKey.isBlank()) return

        val payload = LiveStatePayload(
            songTitle = songTitle,
            songId = songId,
            fileType = fileType,
            sectionName = sectionName,
            scrollPosition = scrollPosition,
            bpm = bpm,
            isPlaying = isPlaying,
        )

        if (payload == lastPayload) return
        // Stored before pushing, so a push that throws is not retried for the same state.
        lastPayload = payload

        try {
            pushFn(apiKey, serverUrlProvider(), payload)
        } catch (_: Exception) {
            // Push failures are silently skipped
        }
    }

    fun reset() {
        lastPayload = null
    }

    companion object {
        fun create(apiKeyProvider: () -> String, serverUrlProvider: () -> String): CloudLivePusher =
            CloudLivePusher(apiKeyProvider, serverUrlProvider) { _, _, _ ->
                // No-op push
            }

        fun forTest(
            apiKeyProvider: () -> String,
            serverUrlProvider: () -> String,
            pushFn: (String, String, LiveStatePayload) -> Unit,
        ): CloudLivePusher = CloudLivePusher(apiKeyProvider, serverUrlProvider, pushFn)
    }
}
