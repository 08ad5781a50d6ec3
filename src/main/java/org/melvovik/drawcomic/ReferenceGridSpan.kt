/*
 * Turns a span function that also needs the reference into the scope-and-index form that a lazy
 * grid span lambda takes, looking the reference up by its index.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ReferenceGridSpan(
    private val span: (LazyGridItemSpanScope, Int, ArtworkReference) -> GridItemSpan,
    private val items: List<ArtworkReference>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(
        scope,
        index,
        items[index],
    )
}
