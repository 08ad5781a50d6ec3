/*
 * Loads trace images into Compose state and shows a delayed loading spinner. rememberTraceBitmap
 * starts from traceImages' cached bitmap when there is one and loads otherwise. A missing image
 * becomes a failure result, and null means still loading.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.IOException
import kotlin.Result
import kotlinx.coroutines.delay
import org.melvovik.drawcomic.data.TraceImageSize
import org.melvovik.drawcomic.data.traceImages
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.TraceTemplate

@Composable
fun rememberTraceBitmap(
    template: TraceTemplate,
    configuration: TraceDrawingKitConfiguration,
    size: TraceImageSize = TraceImageSize.Thumbnail,
    retryRequestedAt: Long = 0,
): State<Result<Bitmap>?> {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // The identity is recomputed only when template or configuration changes.
    val identity = remember(template, configuration) { traceImages.identity(template, configuration) }
    // Keying on identity and size drops the old state, so a new image never shows the previous
    // image's bitmap.
    return key(identity, size) {
        val initialBitmap = traceImages.cached(identity, size)?.let(Result.Companion::success)
        produceState<Result<Bitmap>?>(initialValue = initialBitmap, retryRequestedAt) {
            // A change in retryRequestedAt reruns this block, but a success already held is kept
            // and not reloaded.
            if (value?.isSuccess == true) return@produceState
            // After a failure this resets to the cached bitmap or null, so a retry shows as
            // loading.
            value = initialBitmap
            value = traceImages.load(appContext, template, configuration, size, retryRequestedAt)
                ?.let { Result.success(it) }
                ?: Result.failure(IOException("Trace image unavailable"))
        }
    }
}

@Composable
fun TraceThumbnailProgress(modifier: Modifier = Modifier) {
    val visible = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // The spinner appears only after 180 ms, so quick loads show none.
        delay(180)
        visible.value = true
    }
    if (visible.value) {
        CircularProgressIndicator(modifier = modifier.size(20.dp), strokeWidth = 2.dp)
    }
}
