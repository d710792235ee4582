package com.norvetra.data.local.entities

/**
 * One ink stroke on a PDF page. An id of 0 lets the database assign the next one on insert.
 */
data class AnnotationEntity(
    val id: Long = 0,
    val songId: String,
    val pageNumber: Int,
    val strokeData: ByteArray,
    val brushColor: Long,
    val brushSize: Float,
    val brushType: String,
    val createdAt: Long = System.currentTimeMillis()
)
