/*
 * Loads a reference's thumbnail on the IO dispatcher inside a produceState scope and publishes the
 * bitmap as the state value once loading returns.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReferenceThumbnailProducer(
    private val reference: ArtworkReference,
) {
    suspend fun ProduceStateScope<Bitmap?>.produce() {
        value = withContext(Dispatchers.IO) { reference.thumbnail() }
    }
}
