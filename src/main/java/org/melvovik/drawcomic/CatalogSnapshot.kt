/*
 * Pairs content that may be absent with a flag saying whether it is confirmed.
 */
package org.melvovik.drawcomic

private data class CatalogSnapshot<T>(
    val content: T?,
    val confirmed: Boolean
)
