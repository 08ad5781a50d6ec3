/*
 * Loads a series manifest from the repository inside the remote catalog worker, and forces a
 * reload when the manual refresh counter has moved. The last counter seen lives in caller-held
 * state, so only the first call after the counter changes forces a refresh.
 */
package org.melvovik.drawcomic

import android.content.Context

import androidx.compose.runtime.MutableState

import org.melvovik.drawcomic.data.TraceLibraryManifestLoadResult
import org.melvovik.drawcomic.data.TraceLibraryRepository
import org.melvovik.drawcomic.data.withRemoteCatalogWorker
import org.melvovik.drawcomic.data.TraceLibrarySeriesSummary
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration

internal suspend fun refreshLibraryManifest(
    refreshGeneration: Pair<Int, Int>,
    context: Context,
    rootConfiguration: TraceDrawingKitConfiguration,
    library: TraceDrawingCatalogConfiguration,
    item: TraceLibrarySeriesSummary,
    autoRefresh: Boolean,
    lastManualRefresh: MutableState<Int>,
): TraceLibraryManifestLoadResult {
    // A changed manual refresh counter forces a reload of the manifest.
    val forceRefresh = refreshGeneration.second != lastManualRefresh.value
    // Stored after the comparison: with a stored value of 3, (1, 4) forces and stores 4, then (2,
    // 4) does not force; the first element is never read.
    lastManualRefresh.value = refreshGeneration.second
    return withRemoteCatalogWorker {
        TraceLibraryRepository(context).loadManifest(
            rootConfiguration,
            library,
            item,
            forceRefresh,
            autoRefresh,
        )
    }
}
