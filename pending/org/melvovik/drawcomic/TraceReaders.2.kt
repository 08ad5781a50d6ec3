/*
 * Shows a horizontally paged reader: a header whose menu button opens a page directory, above a
 * pager whose pages are drawn by pagerPageContent. A coroutine watches the pager's settled page,
 * records which way the reader moved and reports each change. The direction and the directory's
 * visibility flag are handed to every page's content. Picking a page in the directory reports it,
 * closes the directory and scrolls the pager to it.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.launch

/**
 * Horizontally paged reader over [pages], with a header and an optional page directory.
 * [onPageChanged] is driven by the pager's settled page.
 */
@Composable
private fun AtlasPager(
    pages: List<AtlasPage>,
    title: String,
    modifier: Modifier,
    initialPage: Int,
    onBack: () -> Unit,
    onPageChanged: ((Int) -> Unit)? = null,
    onUseAsTrace: ((sourceIndex: Int, bitmap: Bitmap) -> Unit)? = null,
    onLockedPage: ((sourcePage: Int) -> Unit)? = null,
    navigationActions: @Composable RowScope.() -> Unit = {},
    progressiveImages: Boolean = false,
    readAhead: @Composable ((from: Int, biasDirection: Int) -> Unit)? = null,
    loadImage: @Composable (index: Int, preferReady: Boolean) -> State<Result<Bitmap>?>,
) {
    // Returning before any state is remembered matters because coerceIn throws on the empty range
    // of an empty list.
    if (pages.isEmpty()) return
    // Clamps a bad start index, so 9 with five pages starts at 4 and -2 starts at 0.
    val startPage = initialPage.coerceIn(pages.indices)
    // The count lambda is remembered per pages list and reads its size each time it is called.
    val pagerState = rememberPagerState(
        initialPage = startPage,
        pageCount = remember(pages) { { pages.size } },
    )
    // Keeps the latest callback without restarting the settle collector when the caller
    // passes a new instance.
    val currentOnPageChanged by rememberUpdatedState(onPageChanged)
    // This scope belongs to the composition, so the directory's scroll jobs are cancelled when the
    // reader leaves.
    val scope = rememberCoroutineScope()
    // Whether the page directory is shown; survives configuration changes.
    val visibleState = rememberSaveable { mutableStateOf(false) }
    // Direction of the last settle: 1 forward, -1 backward.
    val direction = remember(pagerState) { mutableIntStateOf(1) }
    // Keyed on pagerState, so the collector restarts only for a new pager.
    LaunchedEffect(pagerState) {
        // Seeding with the current settled page makes the first value from snapshotFlow match, so
        // no callback fires on start.
        var prevSettledPage = pagerState.settledPage
        snapshotFlow { pagerState.settledPage }
            .collect { settledPage ->
                if (settledPage != prevSettledPage) {
                    // Settling from 3 to 5 gives 1 and from 5 to 2 gives -1; until the first move
                    // it stays at its initial 1.
                    direction.intValue = if (settledPage > prevSettledPage) 1 else -1
                    prevSettledPage = settledPage
                    currentOnPageChanged?.invoke(settledPage)
                }
            }
    }
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DrawingPanelHeader(
            title = title,
            onBack = onBack,
            enabled = true,
            backContentDescriptionResId = R.string.trace_library_back,
            secondaryActions = {
                navigationActions()
                IconButton(onClick = { visibleState.value = true }) {
                    Icon(Icons.Default.Menu, contentDescription = null)
                }
            },
        )
        // Page keys come from pageKeyOf, so each page's remembered content follows that page
        // rather than its position.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("atlas.reader"),
            key = { page -> pages.pageKeyOf(page) },
            // Progressive pages are not preloaded beside the visible one.
            beyondViewportPageCount = if (progressiveImages) 0 else 1,
        ) { page ->
            pagerPageContent(
                pages,
                pagerState,
                progressiveImages,
                loadImage,
                readAhead,
                onUseAsTrace,
                onLockedPage,
                visibleState,
                direction,
                currentOnPageChanged,
                this,
                page,
            )
        }
    }
    if (visibleState.value) {
        // This is the page nearest the snap position, which may differ from the settled page
        // during a swipe.
        val currentPage = pagerState.currentPage
        val onHide = remember(visibleState) { { visibleState.value = false } }
        // Remembering keeps one callback instance until a key changes. The caller hears about the
        // page first; then the directory closes and the pager jumps there. That new settled page
        // then reaches onPageChanged through the collector above.
        val onPageLocked = remember(pages, onLockedPage, scope, visibleState, pagerState) {
            { sourcePage: Int ->
                onLockedPage?.invoke(sourcePage)
                scope.launch {
                    visibleState.value = false
                    pagerState.scrollToPage(sourcePage)
                }
                // Makes the lambda return Unit rather than the Job from launch.
                Unit
            }
        }
        AtlasDirectory(pages, currentPage, loadImage, onHide, onPageLocked)
    }
}
