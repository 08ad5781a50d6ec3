/*
 * Runs the delayed atlas prefetch each time the lifecycle reaches RESUMED, and cancels it when the
 * lifecycle drops below RESUMED.
 */
package org.melvovik.drawcomic

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.TraceTemplate

suspend fun prefetchAtlasPagesWhileResumed(
    lifecycle: Lifecycle,
    context: Context,
    pages: List<TraceTemplate>,
    configuration: TraceDrawingKitConfiguration,
    index: Int,
    direction: Int,
    isProUnlocked: Boolean,
) {
    // This call suspends until the lifecycle is destroyed. Each re-resume restarts the 250 ms
    // delay and the prefetch.
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        prefetchAtlasPagesAfterDelay(context, pages, configuration, index, direction, isProUnlocked)
    }
}
