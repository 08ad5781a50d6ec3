/*
 * Fetch outcomes; NotModified and Skipped both count as cache hits.
 */
package org.melvovik.drawcomic.data

enum class RemoteResourceFetchStatus {
    Modified,
    NotModified,
    Skipped,
    Failed;

    val isCacheHit: Boolean
        get() = this == NotModified || this == Skipped
}
