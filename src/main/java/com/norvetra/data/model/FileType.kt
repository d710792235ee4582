package com.norvetra.data.model

/**
 * Supported file types.
 */
enum class FileType {
    /**
     * Declaration order fixes ordinal values; inserting entries earlier shifts the later ones.
     */
    PDF,
    CHORDPRO,
    GFR;
}
