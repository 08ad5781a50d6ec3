package org.melvovik.drawcomic

private class ReferenceGridContentType(
    private val items: List<ArtworkReference>,
) : (Int) -> Any? {
    // Every item shares the default (null) content type.
    override fun invoke(index: Int): Any? {
        // The lookup keeps the same index bounds as the key and span callbacks.
        items[index]
        return null
    }
}
