package org.melvovik.drawcomic

/**
 * Singleton callback that returns null for any item given.
 */
private object TracePickerNullFunction : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
