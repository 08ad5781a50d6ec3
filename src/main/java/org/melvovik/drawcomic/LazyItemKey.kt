package org.melvovik.drawcomic

internal class LazyItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<*>,
) : Function1<Int, Any> {
    /**
     * Maps a grid index to its item's key; the index must be within items.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
