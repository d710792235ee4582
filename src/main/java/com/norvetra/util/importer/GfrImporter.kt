package com.norvetra.util.importer

/**
 * Interface for importing external song formats into a [GfrDocument].
 */
interface GfrImporter {

    /**
     * Converts [content] from its source format into a [GfrDocument].
     *
     * @param content The raw file content as a String (format-specific).
     * @return [ImportResult.Success] with the document,
     *         or [ImportResult.Failure] with a reason.
     */
    fun import(content: String): ImportResult

}
