package com.norvetra.data.model

/**
 * Types of section markers.
 */
enum class MarkerType {
    /**
     * Declaration order fixes ordinal values; reordering entries changes the existing ordinals.
     */
    VERSE,
    CHORUS,
    BRIDGE,
    INTRO,
    OUTRO,
    OTHER,
}
