package com.norvetra.data.transfer

/**
 * Method used to match a song
 */
enum class MatchMethod {
    /**
     * Declaration order sets each ordinal, so reordering constants changes their ordinal values.
     */
    UUID,      // Matched by song UUID
    FILENAME,  // Matched by filename
    SHA256     // Matched by SHA256 hash
}
