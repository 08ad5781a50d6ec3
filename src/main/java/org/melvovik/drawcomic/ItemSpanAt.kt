/*
 * Adapts a per-item span function into the index-based span callback of a lazy grid.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanAt(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = with(scope) {
        // An index beyond items throws, so the list must cover every grid index.
        span(items[index])
    }
}
