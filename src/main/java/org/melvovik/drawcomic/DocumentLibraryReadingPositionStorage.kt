/*
 * Remembers the last series per library and the last document per library and series, each kept as
 * one string map under its own key.
 */
package org.melvovik.drawcomic

import android.content.Context

object DocumentLibraryReadingPositionStorage {
    private const val SERIES_POSITIONS_KEY = "drawcomic.documentLibrary.lastSeriesIDByLibrary"
    private const val DOCUMENT_POSITIONS_KEY =
        "drawcomic.documentLibrary.lastDocumentIDByLibraryAndSeries"

    /**
     * Writes empty maps, so later lookups return null.
     */
    fun reset(context: Context) {
        saveStringMap(context, SERIES_POSITIONS_KEY, emptyMap())
        saveStringMap(context, DOCUMENT_POSITIONS_KEY, emptyMap())
    }

    fun seriesId(context: Context, libraryId: String): String? =
        stringMap(context, SERIES_POSITIONS_KEY)[libraryId]

    fun documentId(context: Context, libraryId: String, seriesId: String): String? =
        stringMap(context, DOCUMENT_POSITIONS_KEY)[storageKey(libraryId, seriesId)]

    /**
     * The series id is the value and the library id is the key. Each save reads the whole map,
     * changes one entry and writes it all back.
     */
    fun saveSeriesId(context: Context, seriesId: String, libraryId: String) {
        val positions = stringMap(context, SERIES_POSITIONS_KEY).toMutableMap()
        positions[libraryId] = seriesId
        saveStringMap(context, SERIES_POSITIONS_KEY, positions)
    }

    /**
     * Stores the series first, so a saved document always has its series recorded as the library's
     * last one.
     */
    fun saveDocumentId(context: Context, documentId: String, libraryId: String, seriesId: String) {
        saveSeriesId(context, seriesId, libraryId)
        val positions = stringMap(context, DOCUMENT_POSITIONS_KEY).toMutableMap()
        positions[storageKey(libraryId, seriesId)] = documentId
        saveStringMap(context, DOCUMENT_POSITIONS_KEY, positions)
    }
}
