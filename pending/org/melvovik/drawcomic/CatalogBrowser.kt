package org.melvovik.drawcomic

import android.content.Context
import androidx.compose.runtime.MutableState
import org.melvovik.drawcomic.data.TraceLibraryCatalogLoadResult
import org.melvovik.drawcomic.data.TraceLibraryRepository
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration

private suspend fun loadLeafCatalog(
    context: Context?,
    root: TraceDrawingKitConfiguration,
    library: TraceDrawingCatalogConfiguration,
    manual: Boolean,
    autoRefresh: MutableState<Boolean>,
): TraceLibraryCatalogLoadResult {
    // Throws a NullPointerException when context is null, before any catalog load starts.
    val repository = TraceLibraryRepository(context!!)

    // The auto-refresh flag is read once, here, so later changes to the state do not affect this
    // load.
    return repository.loadCatalog(
        root,
        library,
        manual,
        autoRefresh.value,
    )
}
