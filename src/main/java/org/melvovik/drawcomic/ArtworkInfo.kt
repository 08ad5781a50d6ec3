/*
 * Immutable metadata for one artwork; name defaults to null, size to zero.
 */
package org.melvovik.drawcomic

data class ArtworkInfo(
    val id: String,
    val number: Int,
    val createdAt: Long,
    val modifiedAt: Long,
    val name: String? = null,
    val width: Int = 0,
    val height: Int = 0,
)
