/*
 * Key function that returns null for any item it is given.
 */
package org.melvovik.drawcomic

private object TraceLibrarySeriesNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
