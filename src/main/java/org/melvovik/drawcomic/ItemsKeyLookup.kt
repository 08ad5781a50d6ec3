/*
 * Maps an index to the key computed for the item at that index in items.
 */
package org.melvovik.drawcomic

class ItemsKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
