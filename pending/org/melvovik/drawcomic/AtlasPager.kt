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
            val item = pages[index]
            // settledPage changes only after scrolling stops, so pages passed during a swipe are
            // not treated as settled.
            val isSettledPage = index == pagerState.settledPage
            // derivedStateOf recomposes only when this page's visibility flips, not on every
            // layout update. The remember is keyed on pagerState and index.
            val isVisible by remember(pagerState, index) {
                derivedStateOf { pagerState.layoutInfo.visiblePagesInfo.any { it.index == index } }
            }
            // With previews on, only the settled page loads its original image.
            val loadsOriginal = !usePreviews || isSettledPage
            // With usePreviews true, a visible neighbour that is not settled gets only the
            // preview, while the settled page gets both preview and original. Locked pages never
            // request either bitmap.
            val preview = if (usePreviews && !item.locked && (isSettledPage || isVisible)) {
                bitmapFor(index, true).value
            } else null
            val original = if (!item.locked && loadsOriginal) {
                bitmapFor(index, false).value
            } else null
            // Fires only after the settled page's original has loaded successfully, with the
            // directory closed and no scroll running, so a failed load or a swipe in progress does
            // not trigger it.
            if (
                onSettledPageLoaded != null &&
                isSettledPage &&
                !showDirectory &&
                !pagerState.isScrollInProgress &&
                original != null &&
                original.isSuccess
            ) {
                onSettledPageLoaded(index, pageGeneration)
            }
            // Null when onUseAsTrace is null; otherwise it reports the chosen index before handing
            // over the bitmap.
            val useAsTrace = if (onUseAsTrace == null) null else { bitmap: Bitmap ->
                onPageChosenState?.invoke(index)
                onUseAsTrace(index, bitmap)
            }
            val lockedPageTap = if (onLockedPage == null) null else { { onLockedPage(index) } }
            // loadingOriginal is true only while an original was requested and has no Result yet;
            // a failed Result counts as finished.
            AtlasImagePage(
                page = item,
                original = original,
                preview = preview,
                pageNumber = index + 1,
                loadingOriginal = loadsOriginal && original == null,
                onUseAsTrace = useAsTrace,
                onLockedPage = lockedPageTap,
            )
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

@Composable
private fun AtlasImagePage(
    page: AtlasPage,
    original: Result<Bitmap>?,
    preview: Result<Bitmap>?,
    pageNumber: Int,
    loadingOriginal: Boolean,
    onUseAsTrace: ((Bitmap) -> Unit)?,
    onLockedPage: (() -> Unit)?,
) {
    // Each page fills the pager viewport over the theme's surface colour, and BoxWithConstraints
    // gives the content its constraints.
    BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
        atlasImagePageContent(
            original = original,
            preview = preview,
            page = page,
            onLockedPage = onLockedPage,
            loadingOriginal = loadingOriginal,
            onUseAsTrace = onUseAsTrace,
            pageNumber = pageNumber,
        )
    }
}
