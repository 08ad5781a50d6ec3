/*
 * Loads topics for a parent catalog inside withRemoteCatalogWorker, turning the caller's retry
 * counter into a flag for the repository.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.MutableIntState
import org.melvovik.drawcomic.data.CatalogTopicRepository
import org.melvovik.drawcomic.data.TopicLoadResult
import org.melvovik.drawcomic.data.withRemoteCatalogWorker
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration

/**
 * The flag is true whenever retry is above zero, e.g. 0 gives false while 1 or 3 give true; the
 * counter is only read here.
 */
internal suspend fun loadTopicsWithRetry(
    repository: CatalogTopicRepository,
    root: TraceDrawingKitConfiguration,
    parent: TraceDrawingCatalogConfiguration,
    retry: MutableIntState,
): TopicLoadResult = withRemoteCatalogWorker { repository.load(root, parent, retry.intValue > 0) }
