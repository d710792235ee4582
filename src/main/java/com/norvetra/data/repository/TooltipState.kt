/*
 * Immutable record of seen feature keys; withSeen returns a copy with one more key.
 */
package com.norvetra.data.repository

data class TooltipState(val seenKeys: Set<String>) {
    fun hasSeen(featureKey: String): Boolean = featureKey in seenKeys
    fun withSeen(featureKey: String): TooltipState = copy(seenKeys = seenKeys + featureKey)
}
