/*
 * Key function that returns null for every item, whatever its value.
 */
package org.melvovik.drawcomic

private object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
