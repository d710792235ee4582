/*
 * Pairs a setlist entity with its song count and preview strings.
 */
package com.norvetra.data.repository

import com.norvetra.data.local.entities.SetlistEntity

data class SetlistSummary(
    val setlist: SetlistEntity,
    val songCount: Int,
    val songPreview: List<String>
)
