/*
 * Turns a list index into the content type of the item stored at that index.
 */
package org.melvovik.drawcomic

private class ArtworkLayersPanelItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
