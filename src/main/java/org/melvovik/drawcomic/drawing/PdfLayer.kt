/*
 * Holds PDF bytes tagged with a role and a unique cache key.
 */
package org.melvovik.drawcomic.drawing

import java.util.UUID

class PdfLayer(
    val bytes: ByteArray,
    val role: PdfLayerRole
) {
    /**
     * A fresh random key per instance, so even equal bytes get distinct keys.
     */
    internal val cacheKey: String = UUID.randomUUID().toString()
}
