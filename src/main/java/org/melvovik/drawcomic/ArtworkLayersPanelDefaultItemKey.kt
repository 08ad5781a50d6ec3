/*
 * A function object that maps any item to a null key.
 */
package org.melvovik.drawcomic

private object ArtworkLayersPanelDefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
