/*
 * Pairs an optional ETag and Last-Modified value for a cached remote resource.
 */
package org.melvovik.drawcomic.data

data class CachedRemoteMetadata(
    val eTag: String?,
    val lastModified: String?,
)
