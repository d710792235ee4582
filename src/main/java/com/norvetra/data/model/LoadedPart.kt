package com.norvetra.data.model

import android.net.Uri

/** The instrument role's part of the current song, shown in place of the song's own file. */
data class LoadedPart(
    val role: InstrumentRole,
    val fileType: FileType,
    val markdownContent: String? = null,
    val filePath: Uri? = null,
)
