package org.melvovik.drawcomic

/**
 * Returns null for every item, so all items share the same key.
 *
 * Key function that returns null for every item, whatever it receives.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
