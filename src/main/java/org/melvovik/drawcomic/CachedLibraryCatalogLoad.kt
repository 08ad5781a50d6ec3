/*
 * Reads a library catalog through the repository's cached load, passing the kit and catalog
 * configuration unchanged and returning its nullable result as is, without suspending.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.data.TraceLibraryCatalogLoadResult
import org.melvovik.drawcomic.data.TraceLibraryRepository
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration

internal fun loadCachedLibraryCatalog(
    repository: TraceLibraryRepository,
    kitConfiguration: TraceDrawingKitConfiguration,
    catalog: TraceDrawingCatalogConfiguration
): TraceLibraryCatalogLoadResult? {
    return repository.loadCachedCatalog(kitConfiguration, catalog)
}
