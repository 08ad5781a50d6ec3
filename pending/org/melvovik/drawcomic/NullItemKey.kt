package org.melvovik.drawcomic

/**
 * Returns null for every item, so all items share the same key.
 */
internal val NullItemKey: (Any?) -> Any? = { null }
