/*
 * Carries one catalog load's series, cache origin, locale and failure flag.
 */
package org.melvovik.drawcomic.data

data class TraceLibraryCatalogLoadResult(
    val series: List<TraceLibrarySeriesSummary>,
    val isFromCache: Boolean,
    val activeLocaleCode: String,
    val failed: Boolean = false,
)
