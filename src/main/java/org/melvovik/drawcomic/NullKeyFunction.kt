/*
 * A single shared function that returns null for any argument it receives.
 */
package org.melvovik.drawcomic

internal object NullKeyFunction : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
