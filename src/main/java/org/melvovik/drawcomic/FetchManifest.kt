/*
 * Loads the manifest for the active series through the repository's suspending load path,
 * forwarding the manual and autoRefresh flags untouched.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.data.TraceLibraryManifestLoadResult
import org.melvovik.drawcomic.data.TraceLibraryRepository
import org.melvovik.drawcomic.data.TraceLibrarySeriesSummary
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration

/**
 * Unlike the cached lookup, this result is non-null and can only be awaited from a coroutine; both
 * flags are positional Booleans, so swapping them at a call site would still compile.
 */
private suspend fun fetchManifest(
    repository: TraceLibraryRepository,
    rootConfiguration: TraceDrawingKitConfiguration,
    library: TraceDrawingCatalogConfiguration,
    activeSeries: TraceLibrarySeriesSummary,
    manual: Boolean,
    autoRefresh: Boolean,
): TraceLibraryManifestLoadResult =
    repository.loadManifest(rootConfiguration, library, activeSeries, manual, autoRefresh)
