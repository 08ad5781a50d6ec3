/*
 * Turns a per-item key function into an index-based lookup.
 */
package org.melvovik.drawcomic

private class TraceLibraryItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
