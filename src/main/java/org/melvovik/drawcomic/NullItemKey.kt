package org.melvovik.drawcomic

/**
 * Returns null for every item, so all items share the same key.
 *
 * Key function that returns null for every item, whatever it receives.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
