package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import org.melvovik.drawcomic.data.TraceImageRepository
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.TraceTemplate

/**
 * Passes its arguments unchanged to TraceImageRepository.loadImage and suspends until it returns.
 */
suspend fun loadTemplateBitmap(
    context: Context,
    template: TraceTemplate,
    configuration: TraceDrawingKitConfiguration,
): Bitmap = TraceImageRepository.loadImage(context, template, configuration)
