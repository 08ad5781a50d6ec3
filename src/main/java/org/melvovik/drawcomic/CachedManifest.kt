/*
 * Looks up the manifest for the active series through the repository's cached path, passing the
 * root configuration, library and series through unchanged.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.data.TraceLibraryManifestLoadResult
import org.melvovik.drawcomic.data.TraceLibraryRepository
import org.melvovik.drawcomic.data.TraceLibrarySeriesSummary
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration

/**
 * The result is nullable and returned as is, so each caller must handle null itself; nothing here
 * falls back to loadManifest.
 */
private fun cachedManifest(
    repository: TraceLibraryRepository,
    rootConfiguration: TraceDrawingKitConfiguration,
    library: TraceDrawingCatalogConfiguration,
    activeSeries: TraceLibrarySeriesSummary,
): TraceLibraryManifestLoadResult? =
    repository.loadCachedManifest(rootConfiguration, library, activeSeries)
