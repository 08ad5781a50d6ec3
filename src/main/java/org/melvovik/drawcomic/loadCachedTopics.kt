/*
 * Reads a parent catalog's topics from the repository's cache only, passing its nullable result
 * through unchanged.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.data.CatalogTopicRepository
import org.melvovik.drawcomic.data.TopicLoadResult
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration

internal suspend fun loadCachedTopics(
    repository: CatalogTopicRepository,
    root: TraceDrawingKitConfiguration,
    parent: TraceDrawingCatalogConfiguration,
): TopicLoadResult? = repository.cached(root, parent)
