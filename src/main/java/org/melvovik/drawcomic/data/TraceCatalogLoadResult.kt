/*
 * Result of a trace catalog load: templates and categories, together with the configurations and
 * locale they came from.
 */
package org.melvovik.drawcomic.data

import org.melvovik.drawcomic.model.TraceCategory
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.TraceTemplate

/**
 * isFromCache is true unless the templates came from a freshly parsed download; activeLocaleCode
 * falls back to "en".
 */
data class TraceCatalogLoadResult(
    val templates: List<TraceTemplate>,
    val categories: List<TraceCategory>,
    val isFromCache: Boolean,
    val configuration: TraceDrawingKitConfiguration,
    val topLevelConfiguration: TraceDrawingKitConfiguration,
    val traceLibraries: List<TraceDrawingCatalogConfiguration>,
    val documentLibraries: List<TraceDrawingCatalogConfiguration>,
    val activeLocaleCode: String,
)
