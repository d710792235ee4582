package com.norvetra.data.format

import kotlinx.serialization.Serializable

// Holds only the format version field; it defaults to 1 when absent.
@Serializable
private data class GfrVersionProbe(val formatVersion: Int = 1)
