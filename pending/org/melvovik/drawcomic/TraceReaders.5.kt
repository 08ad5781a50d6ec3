/*
 * Shows a PDF as a swipeable reader. The page count is read once per file on the IO dispatcher,
 * and then each pager page renders its own bitmap, keyed by file path and page index. The page
 * where swiping stops is reported to the caller, and a rendered page's bitmap can be handed to the
 * trace callback.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import java.io.File
import kotlin.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Counts the pages of a PDF, shows a loading or failure message while there are no pages,
// and otherwise lays the pages out in a horizontal pager.
@Composable
fun TracePDFReader(
    file: File,
    modifier: Modifier = Modifier,
    initialPage: Int = 0,
    onPageChanged: ((Int) -> Unit)? = null,
    onUseAsTrace: ((Bitmap) -> Unit)? = null
) {
    // The count is recomputed when the file changes. A null value means counting has not finished
    // yet.
    val count by produceState<Result<Int>?>(initialValue = null, file) {
        value = withContext(Dispatchers.IO) {
            countPdfPages(file)
        }
    }
    val pageCount = count?.getOrNull()
    // A failed count and a count of zero are treated the same way and show the open-failed
    // message. Only a null result shows the loading text.
    if (pageCount == null || pageCount <= 0) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                stringResource(
                    if (count == null) {
                        R.string.document_library_loading
                    } else {
                        R.string.document_library_pdf_open_failed
                    }
                )
            )
        }
        return
    }
    // A stale saved page is clamped into range. For example, initialPage 12 with 5 pages opens
    // page 4.
    val initial = initialPage.coerceIn(0, pageCount - 1)
    val pagerState = rememberPagerState(
        initialPage = initial,
        pageCount = { pageCount }
    )
    // The long-running collector below always calls the newest callback without restarting the
    // effect.
    val currentOnPageChanged by rememberUpdatedState(onPageChanged)
    LaunchedEffect(pagerState) {
        // settledPage changes only when a swipe comes to rest, so pages passed during scrolling
        // are never reported. The first collection also reports the initial page.
        snapshotFlow { pagerState.settledPage }
            .collect { page -> currentOnPageChanged?.invoke(page) }
    }

    HorizontalPager(
        state = pagerState,
        modifier = modifier
            .fillMaxSize()
            .testTag("pdf.reader"),
        key = { page -> "${file.path}:$page" }
    ) { page ->
        val result by produceState<Result<Bitmap>?>(
            initialValue = null,
            file,
            page
        ) {
            value = renderPdfPage(file, page)
        }
        // A null result means rendering is still in progress, and it is passed below as the
        // loading flag.
        val bitmap = result?.getOrNull()
        // The page label is 1-based. The trace action exists only when both a bitmap and a
        // callback are present.
        ReaderPage(
            bitmap,
            null,
            if (result?.isFailure == true) {
                stringResource(R.string.document_library_pdf_open_failed)
            } else {
                ""
            },
            page + 1,
            result == null,
            bitmap?.let { pageBitmap ->
                onUseAsTrace?.let { callback ->
                    { callback(pageBitmap) }
                }
            }
        )
    }
}
