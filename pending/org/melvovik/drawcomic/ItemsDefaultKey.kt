package org.melvovik.drawcomic

/**
 * Shared single instance that returns null for every item it is given.
 */
private object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
