/*
 * Returns the cached manifest for one series of a library by creating a repository for the given
 * context and asking it directly, with no worker wrapper and no refresh flags, unlike
 * refreshLibraryManifest; a null result goes back to the caller as is.
 */
package org.melvovik.drawcomic

import android.content.Context

import org.melvovik.drawcomic.data.TraceLibraryManifestLoadResult
import org.melvovik.drawcomic.data.TraceLibraryRepository
import org.melvovik.drawcomic.data.TraceLibrarySeriesSummary
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration

internal suspend fun loadCachedLibraryManifest(
    context: Context,
    rootConfiguration: TraceDrawingKitConfiguration,
    library: TraceDrawingCatalogConfiguration,
    item: TraceLibrarySeriesSummary,
): TraceLibraryManifestLoadResult? =
    TraceLibraryRepository(context).loadCachedManifest(
        rootConfiguration,
        library,
        item,
    )
