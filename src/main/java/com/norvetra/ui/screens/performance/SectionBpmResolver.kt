package com.norvetra.ui.screens.performance

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Resolves the effective BPM for a given scroll position based on section markers.
 */
object SectionBpmResolver {

    /**
     * Given the current scroll offset, returns the BPM of whichever section
     * is currently visible — or falls back to the song's default BPM.
     *
     * @param scrollOffset Current pixel scroll position.
     * @param sectionOffsets Ordered list of (sectionId, pixelOffset) from top to bottom.
     * @param bpmMap Map of sectionId → bpm value.
     * @param defaultBpm Fallback if no section has a BPM.
     */
    fun resolveActiveSectionBpm(
        scrollOffset: Int,
        sectionOffsets: List<Pair<String, Int>>,
        bpmMap: Map<String, Int>,
        defaultBpm: Int?
    ): Int? {
        // Find the last section whose offset is <= current scroll position
        val activeSection = sectionOffsets
            .lastOrNull { (_, offset) -> offset <= scrollOffset }

        // If the scroll position is above the first section, or the list is empty, there is no
        // active section and the default BPM is used.
        val sectionId = activeSection?.first
        return if (sectionId != null) {
            // A section without its own entry uses the song default, not the BPM of an earlier
            // section. Example: offsets a=0, b=500 and scroll 300 resolve to a.
            bpmMap[sectionId] ?: defaultBpm
        } else {
            defaultBpm
        }
    }

    /**
     * Deserializes the JSON map stored in the DB back into a Map<String, Int>.
     * Format: {"sectionId":120,"otherId":140}
     */
    fun deserializeBpmMap(json: String?): Map<String, Int> {
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            // Malformed JSON, or a value that isn't an Int, yields an empty map instead of an
            // exception.
            Json.decodeFromString(MapSerializer(String.serializer(), Int.serializer()), json)
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Serializes the bpm map for storage in the DB.
     */
    fun serializeBpmMap(map: Map<String, Int>): String? {
        // An empty map is stored as null; deserializeBpmMap turns null back into an empty map.
        if (map.isEmpty()) return null
        return Json.encodeToString(MapSerializer(String.serializer(), Int.serializer()), map)
    }
}
