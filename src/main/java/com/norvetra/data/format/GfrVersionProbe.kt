package com.norvetra.data.format

import kotlinx.serialization.Serializable

// Holds only the format version field; it defaults to 1 when absent.
@Serializable
internal data class GfrVersionProbe(val formatVersion: Int = 1)
