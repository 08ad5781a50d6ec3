/*
 * Image size tiers; maxEdge caps the longer side when decoding.
 */
package org.melvovik.drawcomic.data

enum class TraceImageSize(val maxEdge: Int) {
    Thumbnail(576),
    LockedThumbnail(64),
    Original(4096),
}
