/*
 * Suspends while the topic repository loads topic data for a kit and catalog configuration,
 * passing `forceRefresh` through and returning the repository's result unchanged.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.data.CatalogTopicRepository
import org.melvovik.drawcomic.data.TopicLoadResult
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration

internal suspend fun loadCatalogTopic(
    repository: CatalogTopicRepository,
    kitConfiguration: TraceDrawingKitConfiguration,
    catalog: TraceDrawingCatalogConfiguration,
    forceRefresh: Boolean
): TopicLoadResult {
    return repository.load(
        kitConfiguration,
        catalog,
        forceRefresh
    )
}
