/*
 * Page record keyed by string; title optional, caption empty, unlocked by default.
 */
package org.melvovik.drawcomic

internal data class AtlasPage(
    val key: String,
    val title: String? = null,
    val caption: String = "",
    val locked: Boolean = false,
)
