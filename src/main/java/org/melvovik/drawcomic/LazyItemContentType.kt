/*
 * Adapts a per-item content type function to the index-based form, looking each index up in items.
 */
package org.melvovik.drawcomic

internal class LazyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
