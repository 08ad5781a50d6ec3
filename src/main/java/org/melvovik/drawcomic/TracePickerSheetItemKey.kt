/*
 * Maps a grid index to the key function's result for that item.
 */
package org.melvovik.drawcomic

private class TracePickerSheetItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
