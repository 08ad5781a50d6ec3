/*
 * Turns a per-template content-type lambda into an index-keyed one over items.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.model.TraceTemplate

private fun tracePickerGridContentType(
    items: List<TraceTemplate>,
    contentType: (TraceTemplate) -> Any?,
): (Int) -> Any? = { index: Int ->
    contentType(items[index])
}
