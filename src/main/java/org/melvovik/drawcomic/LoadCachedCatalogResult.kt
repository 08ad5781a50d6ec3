/*
 * Returns the repository's cached catalog result synchronously, with no remote worker around it.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.data.TraceCatalogLoadResult
import org.melvovik.drawcomic.data.TraceCatalogRepository

internal fun loadCachedCatalogResult(repository: TraceCatalogRepository): TraceCatalogLoadResult = repository.loadCachedCatalog()
