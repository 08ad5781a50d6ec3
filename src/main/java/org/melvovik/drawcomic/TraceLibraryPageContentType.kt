/*
 * Turns a per-page content-type function into a lookup by grid index over a fixed page list.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.data.TraceLibraryPage

private class TraceLibraryPageContentType(
    private val contentType: (TraceLibraryPage) -> Any?,
    private val items: List<TraceLibraryPage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
