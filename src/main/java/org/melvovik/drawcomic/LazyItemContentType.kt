package org.melvovik.drawcomic

internal class LazyItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * Content type for the item at index; null when contentType returns null.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
