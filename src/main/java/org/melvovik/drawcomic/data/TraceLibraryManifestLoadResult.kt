/*
 * Carries one manifest load's pages, cache origin and the locale used.
 */
package org.melvovik.drawcomic.data

data class TraceLibraryManifestLoadResult(
    val pages: List<TraceLibraryPage>,
    val isFromCache: Boolean,
    val activeLocaleCode: String,
)
