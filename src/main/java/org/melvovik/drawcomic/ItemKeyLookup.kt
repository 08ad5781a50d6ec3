/*
 * Maps a list index to its item's key; an out-of-range index throws.
 */
package org.melvovik.drawcomic

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
