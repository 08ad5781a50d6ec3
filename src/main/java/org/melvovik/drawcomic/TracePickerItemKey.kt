/*
 * Maps a grid index to the key computed for the template at that index.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.model.TraceTemplate

private class TracePickerItemKey(
    private val key: (TraceTemplate) -> Any,
    private val items: List<TraceTemplate>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
