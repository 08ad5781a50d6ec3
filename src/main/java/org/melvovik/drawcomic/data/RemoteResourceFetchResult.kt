/*
 * Holds a fetch status with optional response bytes, readable as UTF-8 text.
 */
package org.melvovik.drawcomic.data

import kotlin.text.Charsets

data class RemoteResourceFetchResult(
    val data: ByteArray? = null,
    val status: RemoteResourceFetchStatus,
) {
    val text: String?
        get() = data?.toString(Charsets.UTF_8)
}
