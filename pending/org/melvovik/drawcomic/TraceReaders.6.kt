/*
 * Shows a list of image URIs as a swipeable comic reader and lays out a single reader page.
 * UriAtlasReader turns each URI into a pager entry and hands AtlasPager a callback that loads a
 * bitmap for a page index on demand. The index AtlasPager passes back is used directly on the
 * original URI list, so both lists must stay in the same order. ReaderPage stacks a title, the
 * page body, an optional caption, a page label and an optional trace button.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun UriAtlasReader(pages: List<Uri>, initialPage: Int, title: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // One pager entry per URI, keyed by its position and the URI itself.
    val atlasPages = remember(pages) {
        // Putting the index in the key keeps keys distinct even when a URI repeats; for example,
        // the same URI u at positions 0 and 3 gives the keys "0:u" and "3:u".
        pages.mapIndexed { index, uri -> AtlasPage("$index:$uri") }
    }
    AtlasPager(
        pages = atlasPages,
        title = title,
        modifier = Modifier,
        initialPage = initialPage,
        onBack = onBack,
        thumbnail = { index, thumbnail ->
            val uri = pages[index]
            produceState<Bitmap?>(null, uri, thumbnail) {
                value = if (thumbnail) loadUriThumbnail(context, uri) else null
            }
        },
    )
}

/**
 * Lays out one reader page; the callbacks decide which controls appear.
 */
@Composable
private fun ReaderPage(
    bitmap: Bitmap?,
    title: String?,
    caption: String,
    pageNumber: Int,
    loading: Boolean,
    onUseAsTrace: (() -> Unit)?,
    onLocked: (() -> Unit)? = null,
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        title?.takeIf { it.isNotBlank() }?.let { Text(it, Modifier.padding(vertical = 6.dp), style = MaterialTheme.typography.titleMedium) }
        // The weight gives the image box all height left after the text rows, so the caption and
        // the labels stay visible.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Order of precedence: a bitmap wins over the unlock button, which wins over the
            // spinner. With none of these, the box stays empty.
            if (bitmap != null) {
                InspectableImage(
                    bitmap = remember(bitmap) { bitmap.asImageBitmap() },
                    maxZoom = 2f,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize().testTag("reader.image"),
                )
            } else if (onLocked != null) {
                Button(onClick = onLocked) { Text(stringResource(R.string.subscription_reader_unlock_next)) }
            } else if (loading) CircularProgressIndicator()
        }
        if (caption.isNotBlank()) {
            // The caption is capped at 96dp and scrolls on its own, so long text never squeezes
            // the image.
            Text(caption, Modifier.heightIn(max = 96.dp).verticalScroll(rememberScrollState()).padding(top = 6.dp), style = MaterialTheme.typography.bodySmall)
        }
        Text(
            stringResource(R.string.story_library_page_short_format, pageNumber),
            Modifier.padding(vertical = 6.dp),
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
        )
        // The trace button appears only when a callback is supplied.
        if (onUseAsTrace != null) {
            TextButton(onClick = onUseAsTrace) { Text(stringResource(R.string.page_use_as_trace)) }
        }
    }
}
