package org.melvovik.drawcomic

class ItemsDefaultKey : (Any?) -> Any? {
    /**
     * A null key lets the grid key items by position.
     */
    override fun invoke(it: Any?): Any? = null
}
