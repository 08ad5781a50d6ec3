/*
 * Decodes an image from a content Uri on the IO dispatcher and publishes the resulting Result into
 * a Compose produceState holder.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<Result<Bitmap>?>.loadUriAtlas(
    context: Context,
    uri: Uri,
    thumbnail: Boolean,
) {
    // Decode failures arrive as a failed Result, not an exception.
    value = withContext(Dispatchers.IO) {
        readUriAtlasBitmap(context, uri, thumbnail)
    }
}
