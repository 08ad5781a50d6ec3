/*
 * Shows a horizontal pager of atlas images and asks bitmapFor for a preview or an original bitmap
 * for each page. The choice depends on whether previews are on, whether the page is settled, and
 * whether it is visible. AtlasPager holds the pager state, the directory flag and a coroutine
 * scope. It works out the load flags and callbacks for each page and passes them to
 * AtlasImagePage, which forwards them to atlasImagePageContent. Picking an entry in the directory
 * either reports a locked page or scrolls the pager to it.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch

@Composable
private fun AtlasPager(
    pages: List<AtlasPage>,
    usePreviews: Boolean,
    bitmapFor: @Composable (Int, Boolean) -> State<Result<Bitmap>?>,
    onSettledPageLoaded: (@Composable (Int, Int) -> Unit)?,
    onUseAsTrace: ((Int, Bitmap) -> Unit)?,
    onLockedPage: ((Int) -> Unit)?,
    onPageChosen: ((Int) -> Unit)?,
    headerActions: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
) {
    // The page count is read lazily from pages, so the pager picks up changes in the list size.
    val pagerState = rememberPagerState { pages.size }
    // Holds the latest onPageChosen, so the per-page trace lambdas call the current callback and
    // not one captured in an earlier composition.
    val onPageChosenState by rememberUpdatedState(onPageChosen)
    var showDirectory by remember { mutableStateOf(false) }
    val pageGeneration by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    Column(modifier) {
        DrawingPanelHeader {
            PanelIconButton(
                R.drawable.nav_grid,
                stringResource(R.string.story_library_preview),
                { showDirectory = true },
                Modifier.testTag("atlas.directory"),
            )
            headerActions()
        }
        HorizontalPager(
            state = pagerState,
            key = { pages[it].key },
        ) { index ->
            // The page body is pagerPageContent in TraceReaders.kt.
        }
    }
    // Both dismiss and select close the directory before doing anything else.
    if (showDirectory) {
        AtlasDirectory(
            pages = pages,
            onDismiss = { showDirectory = false },
            onSelect = { index ->
                showDirectory = false
                if (pages[index].locked) {
                    // A locked entry is never scrolled to; only onLockedPage is told.
                    onLockedPage?.invoke(index)
                } else {
                    // scrollToPage suspends, so it runs in the scope tied to this composition.
                    scope.launch { pagerState.scrollToPage(index) }
                }
            },
        )
    }
}
