/*
 * Shows atlas pages as a full-screen grid of thumbnails, with the current page highlighted and
 * scrolled into view. Tapping a thumbnail reports its index through onPageSelected. Each
 * AtlasPageItem loads its thumbnail through the caller's loadImage, which is passed along
 * unchanged. A small helper passes a loaded bitmap on to a callback.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.Result

/**
 * currentPage is a position in pages, and only the item at that index is marked selected.
 */
@Composable
private fun AtlasDirectory(
    pages: List<AtlasPage>,
    currentPage: Int,
    loadImage: @Composable (Int, Boolean) -> State<Result<Bitmap>>,
    onClose: () -> Unit,
    onPageSelected: (Int) -> Unit,
) {
    FullScreenDialog(onClose) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .testTag("atlas.directory.grid"),
        ) {
            DrawingPanelHeader(
                title = stringResource(R.string.story_library_preview),
                onClose = onClose,
            )
            // The item builder is remembered against its inputs, so the grid gets a new content
            // lambda only when pages, the loader, the selection or the callback change.
            val pageItems: LazyGridScope.() -> Unit = remember(pages, loadImage, currentPage, onPageSelected) {
                {
                    items(
                        count = pages.size,
                        key = { index -> pages[index].key },
                    ) { index ->
                        val page = pages[index]
                        AtlasPageItem(
                            page = page,
                            loadImage = loadImage,
                            selected = index == currentPage,
                            onClick = { onPageSelected(index) },
                        )
                    }
                }
            }
            // The start index is clamped to the list. With 5 pages, a currentPage of 7 opens at
            // index 4 and -1 opens at 0.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(120.dp),
                modifier = Modifier.fillMaxSize(),
                // Open the grid scrolled to the current page.
                state = rememberLazyGridState(initialFirstVisibleItemIndex = currentPage.coerceIn(pages.indices)),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                content = pageItems,
            )
        }
    }
}

/**
 * Passes the bitmap to onLoaded unchanged and adds no other work.
 */
private fun onAtlasImageLoaded(onLoaded: (Bitmap) -> Unit, bitmap: Bitmap) {
    onLoaded(bitmap)
}
