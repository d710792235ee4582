/*
 * Groups notes into one tab column, with at most one TabNote per Int key.
 */
package com.norvetra.data.format

import kotlinx.serialization.Serializable

@Serializable
data class TabColumn(
    val notes: Map<Int, TabNote>
)
