/*
 * Remembers, per library, the last series opened and, per library and series, the last page, as
 * two string maps stored under fixed keys. Each save reads a whole map, changes one entry and
 * writes the map back.
 */
package org.melvovik.drawcomic

import android.content.Context

object StoryLibraryReadingPositionStorage {
    private const val SERIES_POSITIONS_KEY = "drawcomic.traceLibrary.lastSeriesIDByLibrary"
    private const val PAGE_POSITIONS_KEY = "drawcomic.traceLibrary.lastPageIDByLibraryAndSeries"

    fun reset(context: Context) {
        saveStringMap(context, SERIES_POSITIONS_KEY, emptyMap())
        saveStringMap(context, PAGE_POSITIONS_KEY, emptyMap())
    }

    fun seriesId(context: Context, libraryId: String): String? = stringMap(context, SERIES_POSITIONS_KEY)[libraryId]

    fun pageId(context: Context, libraryId: String, seriesId: String): String? =
        stringMap(context, PAGE_POSITIONS_KEY)[storageKey(libraryId, seriesId)]

    /**
     * Replaces any earlier series for the same library, so only one series per library is kept.
     */
    fun saveSeriesId(context: Context, seriesId: String, libraryId: String) {
        val positions = stringMap(context, SERIES_POSITIONS_KEY).toMutableMap()
        positions[libraryId] = seriesId
        saveStringMap(context, SERIES_POSITIONS_KEY, positions)
    }

    fun savePageId(context: Context, pageId: String, libraryId: String, seriesId: String) {
        // Saving a page also records its series as that library's last series.
        saveSeriesId(context, seriesId, libraryId)
        val positions = stringMap(context, PAGE_POSITIONS_KEY).toMutableMap()
        positions[storageKey(libraryId, seriesId)] = pageId
        saveStringMap(context, PAGE_POSITIONS_KEY, positions)
    }
}
