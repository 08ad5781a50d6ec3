/*
 * Turns a key function that takes an index and a reference into a key lookup by index alone.
 */
package org.melvovik.drawcomic

private class ReferenceGridKey(
    private val key: (Int, ArtworkReference) -> Any,
    private val items: List<ArtworkReference>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
