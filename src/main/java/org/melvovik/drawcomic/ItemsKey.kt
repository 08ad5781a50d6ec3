/*
 * Turns a per-item key function into an index lookup over the captured list.
 */
package org.melvovik.drawcomic

private class ItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
