/*
 * Maps an index to the content type computed for the item at that index in items.
 */
package org.melvovik.drawcomic

class ItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
