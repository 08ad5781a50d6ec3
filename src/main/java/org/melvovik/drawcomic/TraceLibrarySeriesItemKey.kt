/*
 * Maps a grid index to the key function's result for the series at that index.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.data.TraceLibrarySeriesSummary

private class TraceLibrarySeriesItemKey(
    private val key: (TraceLibrarySeriesSummary) -> Any,
    private val items: List<TraceLibrarySeriesSummary>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
