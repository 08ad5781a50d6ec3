/*
 * Turns a per-item key function into a key lookup by list index.
 */
package org.melvovik.drawcomic

private class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) ->
Any {
    override fun invoke(index: Int): Any = key(items[index])
}
