/*
 * Defines the fixed song section kinds plus a free-named custom kind as a sealed hierarchy, so
 * kotlinx.serialization writes each variant using its SerialName as the discriminator value.
 */
package com.norvetra.data.format

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class SectionType {
    @Serializable @SerialName("intro") data object Intro : SectionType()
    @Serializable @SerialName("verse") data object Verse : SectionType()
    @Serializable @SerialName("pre_chorus") data object PreChorus : SectionType()
    @Serializable @SerialName("chorus") data object Chorus : SectionType()
    @Serializable @SerialName("bridge") data object Bridge : SectionType()
    @Serializable @SerialName("solo") data object Solo : SectionType()
    @Serializable @SerialName("interlude") data object Interlude : SectionType()
    @Serializable @SerialName("outro") data object Outro : SectionType()
    /**
     * The only variant carrying data; two Custom values are equal only when their name strings
     * match, unlike the singleton objects.
     */
    @Serializable @SerialName("custom") data class Custom(val name: String) : SectionType()
}
