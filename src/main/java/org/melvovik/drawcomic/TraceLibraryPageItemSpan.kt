/*
 * Turns a span function over pages into the index-based form a lazy grid asks for, passing the
 * grid's span scope through unchanged.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import org.melvovik.drawcomic.data.TraceLibraryPage

private class TraceLibraryPageItemSpan(
    private val span: (LazyGridItemSpanScope, TraceLibraryPage) -> GridItemSpan,
    private val items: List<TraceLibraryPage>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
