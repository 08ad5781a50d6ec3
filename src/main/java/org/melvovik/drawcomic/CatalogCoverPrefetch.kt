/*
 * Runs as a suspending function of a coroutine scope. Each call reads the current topic load
 * result from Compose state and asks traceImages for thumbnail-size covers, built from the catalog
 * and kit configurations, in list order.
 */
package org.melvovik.drawcomic

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import org.melvovik.drawcomic.data.TopicLoadResult
import org.melvovik.drawcomic.data.TraceImageSize
import org.melvovik.drawcomic.data.traceImages
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration

// Preloads the cover images of the first eight loaded topics.
internal class CatalogCoverPrefetch(
    private val topicsState: State<TopicLoadResult?>,
    private val context: Context,
    private val parent: TraceDrawingCatalogConfiguration,
    private val root: TraceDrawingKitConfiguration,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If no result has loaded yet, the call returns without loading anything. A later call
        // reads the state value again.
        val topics = topicsState.value?.topics ?: return
        // take(8) returns the whole list when there are fewer topics, and nothing when the list is
        // empty.
        for (topic in topics.take(8)) {
            traceImages.load(context, topic.coverTemplate(parent, root), root, TraceImageSize.Thumbnail)
        }
    }
}
