/*
 * Draws one selectable tile of a lazy grid of atlas pages, using `index` both to look up the page
 * in `pages` and to ask `thumbnailFor` for its thumbnail. The thumbnail arrives as a Compose
 * `State`, so the tile redraws when the result changes from loading to loaded or failed. Tapping
 * the tile passes `index` to `onPageClick`, and a tile whose index equals `selectedIndex` gets a
 * highlighted border.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.Result

// One tile of the atlas directory grid: thumbnail (blurred while the page is locked),
// page number and an optional title. A null thumbnail result means it is still loading.
@Composable
private fun LazyGridItemScope.AtlasPageItem(
    pages: List<AtlasPage>,
    index: Int,
    selectedIndex: Int,
    thumbnailFor: @Composable (Int, Boolean) -> State<Result<Bitmap>?>,
    onPageClick: (Int) -> Unit
) {
    // Indexing throws if `index` is outside `pages`, so the caller must keep the grid's item count
    // equal to the list size.
    val page = pages[index]
    // Reading `.value` here subscribes this tile to the state, so a later loaded or failed result
    // triggers recomposition.
    val thumbnail = thumbnailFor(index, true).value
    // `getOrNull` gives null both while loading and after a failure, so the branches below check
    // `thumbnail` itself to tell the two apart.
    val bitmap = thumbnail?.getOrNull()
    // Unselected tiles still get a zero-width transparent border, so only the values change on
    // selection. Because `clickable` comes before `padding`, the 8dp padding is part of the touch
    // area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(
                if (index == selectedIndex) 2.dp else 0.dp,
                if (index == selectedIndex) MaterialTheme.colorScheme.primary else Color.Transparent,
                RoundedCornerShape(16.dp)
            )
            .clickable { onPageClick(index) }
            .testTag("atlas.directory.page.$index")
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The fixed 154dp height keeps tiles the same size whether they show an image, a spinner
        // or an icon.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(154.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface),
            contentAlignment = Alignment.Center
        ) {
            if (bitmap != null) {
                // Keyed on the bitmap, so the conversion runs again only when a different `Bitmap`
                // instance arrives, not on every recomposition.
                val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
                Image(
                    bitmap = imageBitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("atlas.directory.thumbnail.$index")
                        .then(if (page.locked) Modifier.blur(6.dp) else Modifier),
                    contentScale = ContentScale.Crop
                )
            } else if (thumbnail == null) {
                // A null result means the thumbnail has not arrived yet.
                TraceThumbnailProgress()
            } else {
                // A failed result shows a generic photo icon instead of an image.
                Icon(Icons.Outlined.Photo, null)
            }
            // The badge is declared after the image in the `Box`, so it is drawn on top in the
            // top-end corner whatever the thumbnail state.
            if (page.locked) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp),
                    shape = RoundedCornerShape(50),
                    color = MaterialTheme.colorScheme.surface
                ) {
                    Icon(
                        Icons.Outlined.Lock,
                        null,
                        modifier = Modifier
                            .padding(6.dp)
                            .size(16.dp)
                    )
                }
            }
        }
        // `index` is zero-based, so the first tile, with index 0, is labelled as page 1.
        Text(
            text = stringResource(R.string.story_library_page_short_format, index + 1),
            style = MaterialTheme.typography.labelMedium
        )
        // Null, empty or whitespace-only titles add no text line, and longer titles are cut to two
        // lines with an ellipsis.
        page.title?.takeIf(String::isNotBlank)?.let { title ->
            Text(
                text = title,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
