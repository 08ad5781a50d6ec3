/*
 * Turns a per-template span lambda into the index-keyed span function a lazy grid expects, reading
 * items[index].
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import org.melvovik.drawcomic.model.TraceTemplate

private fun tracePickerGridSpan(
    items: List<TraceTemplate>,
    span: LazyGridItemSpanScope.(TraceTemplate) -> GridItemSpan,
): LazyGridItemSpanScope.(Int) -> GridItemSpan = { index ->
    span(items[index])
}
