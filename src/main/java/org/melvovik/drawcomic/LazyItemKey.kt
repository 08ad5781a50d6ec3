/*
 * Turns a per-item key function into an index-based one by reading items at that index.
 */
package org.melvovik.drawcomic

internal class LazyItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
