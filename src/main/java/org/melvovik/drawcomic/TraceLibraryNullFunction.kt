package org.melvovik.drawcomic

/**
 * Singleton callback that ignores its argument and always returns null.
 */
private object TraceLibraryNullFunction : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
