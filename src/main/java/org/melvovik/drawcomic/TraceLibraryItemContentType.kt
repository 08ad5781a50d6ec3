/*
 * Maps a grid index to its item's content type.
 */
package org.melvovik.drawcomic

private class TraceLibraryItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
