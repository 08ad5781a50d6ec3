/*
 * Loads a library's catalog from the local cache through a repository created fresh for each call
 * from the given context.
 */
package org.melvovik.drawcomic

import android.content.Context
import org.melvovik.drawcomic.data.TraceLibraryCatalogLoadResult
import org.melvovik.drawcomic.data.TraceLibraryRepository
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration

private suspend fun loadLeafCatalog(
    context: Context,
    root: TraceDrawingKitConfiguration,
    library: TraceDrawingCatalogConfiguration,
): TraceLibraryCatalogLoadResult? {
    val repository = TraceLibraryRepository(context)
    // The nullable result is returned as is; nothing here falls back to another source.
    return repository.loadCachedCatalog(root, library)
}
