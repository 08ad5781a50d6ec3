/*
 * Adapts an item-based content type function to a lookup by index in items.
 */
package org.melvovik.drawcomic

private class TracePickerSheetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
