/*
 * Both composable effects step a ScrollState forward by a fixed pixel amount once per beat while
 * playing. The single-tempo effect times beats against a fixed start time, so the length of each
 * animation does not add up over time. The multi-section effect looks up the tempo again on every
 * beat from the current scroll offset, and stops when no tempo resolves.
 */
package com.norvetra.ui.screens.performance

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Auto-scroll effect for performance mode
 * Scrolls the content smoothly based on BPM
 */
@Composable
fun AutoScrollEffect(
    bpm: Int?,
    pixelsPerBeat: Float?,
    isPlaying: Boolean,
    scrollState: ScrollState
) {
    // Changing any key cancels this loop and starts a new one with a fresh start time.
    LaunchedEffect(bpm, pixelsPerBeat, isPlaying) {
        if (bpm == null || !isPlaying) return@LaunchedEffect
        
        // Integer division, so 120 bpm gives 500 ms per beat.
        val msPerBeat = 60_000L / bpm
        val effectivePixelsPerBeat = pixelsPerBeat ?: 30f // Default to 30px per beat
        
        var beatCount = 0L
        val startTime = System.currentTimeMillis()
        
        while (isActive) {
            beatCount++
            val targetTime = startTime + (beatCount * msPerBeat)
            val currentTime = System.currentTimeMillis()
            // Beat 3 at 500 ms targets start+1500 ms; if scrolling ran late, the delay clamps to 0
            // so the beat catches up.
            val delayMs = (targetTime - currentTime).coerceAtLeast(0L)
            
            delay(delayMs)
            
            scrollState.animateScrollTo(
                (scrollState.value + effectivePixelsPerBeat).toInt()
            )
        }
    }
}

/**
 * Multi-section variant that retargets tempo at section boundaries.
 *
 * Contract is scroll-offset based:
 * sectionOffsets uses pixel offsets in the same scroll coordinate space.
 */
@Composable
fun MultiSectionAutoScrollEffect(
    sectionBpmMap: Map<String, Int>,
    sectionOffsets: List<Pair<String, Int>>,
    defaultBpm: Int?,
    pixelsPerBeat: Float?,
    isPlaying: Boolean,
    scrollState: ScrollState
) {
    // Reading scrollState.value inside derivedStateOf makes the tempo update as the content
    // scrolls.
    val currentBpmState = remember(sectionOffsets, sectionBpmMap, defaultBpm) {
        derivedStateOf {
            SectionBpmResolver.resolveActiveSectionBpm(
                scrollState.value,
                sectionOffsets,
                sectionBpmMap,
                defaultBpm
            )
        }
    }

    // Tempo is not a key here, so section changes take effect on the next beat without a restart.
    LaunchedEffect(isPlaying, pixelsPerBeat) {
        if (!isPlaying) return@LaunchedEffect

        val effectivePixelsPerBeat = pixelsPerBeat ?: 30f

        while (isActive) {
            // A null tempo ends the loop until isPlaying or pixelsPerBeat changes.
            val activeBpm = currentBpmState.value ?: break
            val msPerBeat = 60_000L / activeBpm
            // The delay is relative, so each beat also waits out the previous animation's
            // duration.
            delay(msPerBeat)
            scrollState.animateScrollTo((scrollState.value + effectivePixelsPerBeat).toInt())
        }
    }
}
