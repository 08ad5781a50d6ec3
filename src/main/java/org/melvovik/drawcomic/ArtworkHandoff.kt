package org.melvovik.drawcomic

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat

/** A single URI handed over through a SEND (Share Sheet) or VIEW intent. */
internal class ArtworkHandoff(
    val uri: Uri,
    val mime: String?,
) {
    companion object {
        /**
         * Returns null for other actions, a missing URI, or any scheme besides content and file.
         */
        fun from(intent: Intent): ArtworkHandoff? {
            val uri = when (intent.action) {
                Intent.ACTION_VIEW -> intent.data
                // Clip data is used only when EXTRA_STREAM is absent and it holds exactly one
                // item, so multi-item shares give null.
                Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(
                    intent,
                    Intent.EXTRA_STREAM,
                    Uri::class.java,
                ) ?: intent.clipData?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.uri
                else -> null
            } ?: return null
            // Only content and file URIs are accepted.
            return when (uri.scheme) {
                ContentResolver.SCHEME_CONTENT, ContentResolver.SCHEME_FILE ->
                    ArtworkHandoff(uri, intent.type)
                else -> null
            }
        }
    }
}
