/*
 * Bundles parsed templates and categories with their locale code and a flag marking whether they
 * came from cache.
 */
package org.melvovik.drawcomic.data

import org.melvovik.drawcomic.model.TraceCategory
import org.melvovik.drawcomic.model.TraceTemplate

internal data class CatalogLoadResult(
    val templates: List<TraceTemplate>,
    val categories: List<TraceCategory>,
    val localeCode: String,
    val isFromCache: Boolean,
)
