/*
 * Holds one measure of tab as an ordered list of columns, serializable with kotlinx.serialization.
 */
package com.norvetra.data.format

import kotlinx.serialization.Serializable

@Serializable
data class TabMeasure(
    val columns: List<TabColumn>,
)
