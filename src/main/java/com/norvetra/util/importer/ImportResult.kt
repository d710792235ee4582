/*
 * Represents import outcomes as a closed set: Success carries a document and lists of preserved
 * and dropped items, Failure a reason, and Duplicate wraps a complete Success with its duplicate
 * reason.
 */
package com.norvetra.util.importer

import com.norvetra.data.format.GfrDocument

sealed class ImportResult {
    data class Success(
        val document: GfrDocument,
        val preserved: List<String>,
        val dropped: List<String>,
        val contentHash: String? = null
    ) : ImportResult()
    
    data class Failure(
        val reason: String,
        val dropped: List<String>
    ) : ImportResult()

    data class Duplicate(
        val successResult: Success,
        val duplicateReason: String
    ) : ImportResult()
}
