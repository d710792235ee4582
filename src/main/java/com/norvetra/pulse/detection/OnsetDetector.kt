/*
 * Contract for detectors that consume audio frames after start and publish onset timestamps until
 * stop.
 */
package com.norvetra.pulse.detection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow

interface OnsetDetector {
    fun start(scope: CoroutineScope, audioFlow: Flow<ShortArray>)
    fun stop()
    val onsets: SharedFlow<Long>
}
