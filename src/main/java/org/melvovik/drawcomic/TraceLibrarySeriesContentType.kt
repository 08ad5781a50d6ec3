/*
 * Turns a per-series content-type function into a lookup by grid index over a fixed series list.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.data.TraceLibrarySeriesSummary

private class TraceLibrarySeriesContentType(
    private val contentType: (TraceLibrarySeriesSummary) -> Any?,
    private val items: List<TraceLibrarySeriesSummary>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
