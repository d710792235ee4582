/*
 * Converts GfrDocument to and from compact JSON, writing default values and skipping unknown keys
 * on read. Callers can run isVersionSupported on the raw string before a full decode.
 */
package com.norvetra.data.format

import kotlinx.serialization.json.Json

object GfrSerializer {

    const val SUPPORTED_VERSION = 1

    private val json = Json {
        prettyPrint = false
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val probeJson = Json { ignoreUnknownKeys = true }

    fun serialize(doc: GfrDocument): String =
        json.encodeToString(GfrDocument.serializer(), doc)

    /** Throws SerializationException on malformed JSON or missing required fields. */
    fun deserialize(raw: String): GfrDocument =
        json.decodeFromString(GfrDocument.serializer(), raw)

    fun isVersionSupported(raw: String): Boolean {
        val probe = probeJson.decodeFromString(GfrVersionProbe.serializer(), raw)
        // Any version at or below SUPPORTED_VERSION passes, so 0 and 1 are accepted while 2 is
        // rejected.
        return probe.formatVersion <= SUPPORTED_VERSION
    }
}
