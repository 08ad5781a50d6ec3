/*
 * Turns a span function over series summaries into the index-based form a lazy grid asks for,
 * passing the span scope through unchanged.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import org.melvovik.drawcomic.data.TraceLibrarySeriesSummary

private class TraceLibrarySeriesItemSpan(
    private val span: (LazyGridItemSpanScope, TraceLibrarySeriesSummary) -> GridItemSpan,
    private val items: List<TraceLibrarySeriesSummary>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
