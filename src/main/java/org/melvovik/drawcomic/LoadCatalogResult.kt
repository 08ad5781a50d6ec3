/*
 * Loads the catalog through the repository inside withRemoteCatalogWorker and returns its result,
 * so callers need a coroutine.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.data.TraceCatalogLoadResult
import org.melvovik.drawcomic.data.TraceCatalogRepository
import org.melvovik.drawcomic.data.withRemoteCatalogWorker

internal suspend fun loadCatalogResult(repository: TraceCatalogRepository): TraceCatalogLoadResult = withRemoteCatalogWorker { repository.loadCatalog() }
