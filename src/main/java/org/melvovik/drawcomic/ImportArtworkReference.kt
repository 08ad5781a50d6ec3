/*
 * Reads an artwork reference from a content URI on the IO dispatcher, so the blocking reads stay
 * off the caller's thread.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importArtworkReference(context: Context, uri: Uri): ArtworkReference =
    withContext(Dispatchers.IO) { readArtworkFromUri(context, uri) }
