/*
 * Suspends while the library repository loads a catalog, forwarding configuration and refresh
 * flags and returning its result unchanged.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.MutableState

import org.melvovik.drawcomic.data.TraceLibraryCatalogLoadResult
import org.melvovik.drawcomic.data.TraceLibraryRepository
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration

internal suspend fun loadLibraryCatalog(
    repository: TraceLibraryRepository,
    kitConfiguration: TraceDrawingKitConfiguration,
    catalog: TraceDrawingCatalogConfiguration,
    forceRefresh: Boolean,
    autoRefreshCatalogs: MutableState<Boolean>
): TraceLibraryCatalogLoadResult {
    // The state's value is read once here, so later changes to it do not affect a load already
    // running.
    return repository.loadCatalog(
        kitConfiguration,
        catalog,
        forceRefresh,
        autoRefreshCatalogs.value
    )
}
