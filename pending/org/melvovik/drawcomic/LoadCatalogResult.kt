package org.melvovik.drawcomic

import org.melvovik.drawcomic.data.TraceCatalogLoadResult
import org.melvovik.drawcomic.data.TraceCatalogRepository

/**
 * Suspends, so it must be called from a coroutine, unlike loadCachedCatalogResult.
 */
private suspend fun loadCatalogResult(repository: TraceCatalogRepository): TraceCatalogLoadResult = repository.loadCatalog()
