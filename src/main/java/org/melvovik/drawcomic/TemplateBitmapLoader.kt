package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import org.melvovik.drawcomic.data.TraceImageSize
import org.melvovik.drawcomic.data.traceImages
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.TraceTemplate

/**
 * Passes its arguments unchanged to traceImages.load at thumbnail size and suspends until it returns.
 */
suspend fun loadTemplateBitmap(
    context: Context,
    template: TraceTemplate,
    configuration: TraceDrawingKitConfiguration,
): Bitmap? = traceImages.load(context, template, configuration, TraceImageSize.Thumbnail)

/**
 * The template's thumbnail; null while it loads or when it can't be had.
 */
@Composable
fun rememberTemplateBitmap(
    template: TraceTemplate,
    configuration: TraceDrawingKitConfiguration,
): State<Bitmap?> {
    val context = LocalContext.current.applicationContext
    return produceState<Bitmap?>(null, template, configuration) {
        value = loadTemplateBitmap(context, template, configuration)
    }
}
