/*
 * Turns trace templates into atlas pager pages and connects the pager's index-based callbacks back
 * to those templates. Each page is locked unless its template is free or pro is unlocked. For each
 * shown page, a launched effect runs prefetchAtlasPagesWhileResumed with that page and its direction.
 * Thumbnails come from rememberTraceBitmap, with a size chosen from the page's load and lock
 * state.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.melvovik.drawcomic.data.TraceImageSize
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.TraceTemplate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.ui.unit.dp
import kotlin.Result
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.runtime.produceState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.net.Uri
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.style.TextAlign
import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.derivedStateOf

// Atlas reader screen: builds the page list, wires its callbacks and thumbnails,
// and hands them to the pager.
@Composable
fun TraceAtlasReader(
  pages: List<TraceTemplate>,
  configuration: TraceDrawingKitConfiguration,
  isProUnlocked: Boolean,
  modifier: Modifier = Modifier,
  initialPage: Int = 0,
  onPageChanged: ((Int) -> Unit)? = null,
  onUseAsTrace: ((TraceTemplate, Bitmap) -> Unit)? = null,
  onLockedPage: ((TraceTemplate) -> Unit)? = null,
  title: String = stringResource(R.string.trace_library_title),
  onBack: (() -> Unit)? = null,
  navigationActions: @Composable RowScope.() -> Unit = {},
  imageRetryRequestedAt: Long = 0L,
) {
  // Keyed on pages and isProUnlocked, so unlocking pro rebuilds the list with every locked flag
  // cleared.
  val readerPages = remember(pages, isProUnlocked) {
    pages.map { AtlasPage(it.id, it.title, it.prompt, locked = !it.isFree && !isProUnlocked) }
  }
  // Composition locals are read here because they cannot be read inside the LaunchedEffect
  // coroutine.
  val context = LocalContext.current.applicationContext
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  // readerPages is a map over pages, so index page points to the same template in both lists,
  // which the wrappers below rely on.
  AtlasPager(
    pages = readerPages,
    title = title,
    modifier = modifier,
    initialPage = initialPage,
    onBack = onBack,
    onPageChanged = onPageChanged,
    onUseAsTrace = onUseAsTrace?.let { callback -> remember(callback, pages) { { page, bitmap -> callback(pages[page], bitmap) } } },
    onLockedPage = onLockedPage?.let { callback -> remember(callback, pages) { { page -> callback(pages[page]) } } },
    navigationActions = navigationActions,
    progressiveImages = true,
    readAhead = { page, direction ->
      LaunchedEffect(
        page,
        direction,
        pages,
        configuration,
        isProUnlocked,
        lifecycle,
      ) {
        // Any change in page, direction, pages, configuration, pro state or lifecycle cancels this
        // run and starts a new one.
        prefetchAtlasPagesWhileResumed(
          lifecycle = lifecycle,
          context = context,
          pages = pages,
          configuration = configuration,
          index = page,
          direction = direction,
          isProUnlocked = isProUnlocked,
        )
      }
    },
    loadImage = { page, loaded ->
      rememberTraceBitmap(
        pages[page],
        configuration,
        when {
          // A page that is not yet loaded requests the Original size, ahead of the lock check.
          !loaded -> TraceImageSize.Original
          // Loaded pages get LockedThumbnail when locked and Thumbnail otherwise.
          readerPages[page].locked -> TraceImageSize.LockedThumbnail
          else -> TraceImageSize.Thumbnail
        },
        imageRetryRequestedAt,
      )
    },
  )
}

/*
 * Shows a horizontally paged reader: a header whose menu button opens a page directory, above a
 * pager whose pages are drawn by pagerPageContent. A coroutine watches the pager's settled page,
 * records which way the reader moved and reports each change. The direction and the directory's
 * visibility flag are handed to every page's content. Picking a page in the directory reports it
 * when it is locked, closes the directory and scrolls the pager to it.
 */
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
    onBack: (() -> Unit)?,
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
    val directoryVisible = rememberSaveable { mutableStateOf(false) }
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
            onClose = onBack,
            secondary = true,
            backLabel = R.string.trace_library_back,
            actions = {
                navigationActions()
                IconButton(onClick = { directoryVisible.value = true }) {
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
                directoryVisible,
                direction,
                currentOnPageChanged,
                this,
                page,
            )
        }
    }
    if (directoryVisible.value) {
        // This is the page nearest the snap position, which may differ from the settled page
        // during a swipe.
        val currentPage = pagerState.currentPage
        val onHide = remember(directoryVisible) { { directoryVisible.value = false } }
        // Remembering keeps one callback instance until a key changes. The caller hears about a
        // locked page first; then the directory closes and the pager jumps there. That new settled page
        // then reaches onPageChanged through the collector above.
        val onPageSelected = remember(pages, onLockedPage, scope, directoryVisible, pagerState) {
            { sourcePage: Int ->
                if (pages[sourcePage].locked) onLockedPage?.invoke(sourcePage)
                scope.launch {
                    directoryVisible.value = false
                    pagerState.scrollToPage(sourcePage)
                }
                // Makes the lambda return Unit rather than the Job from launch.
                Unit
            }
        }
        AtlasDirectory(pages, currentPage, loadImage, onHide, onPageSelected)
    }
}

/*
 * Shows atlas pages as a full-screen grid of thumbnails, with the current page highlighted and
 * scrolled into view. Tapping a thumbnail reports its index through onPageSelected. Each
 * AtlasPageItem loads its thumbnail through the caller's loadImage, which is passed along
 * unchanged. A small helper passes a loaded bitmap on to a callback.
 */
// A page's pager key is its own key, so remembered content follows the page.
private fun List<AtlasPage>.pageKeyOf(page: Int): Any = this[page].key

/**
 * currentPage is a position in pages, and only the item at that index is marked selected.
 */
@Composable
private fun AtlasDirectory(
    pages: List<AtlasPage>,
    currentPage: Int,
    loadImage: @Composable (Int, Boolean) -> State<Result<Bitmap>?>,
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
                        AtlasPageItem(pages, index, currentPage, loadImage, onPageSelected)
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

/*
 * Draws one selectable tile of a lazy grid of atlas pages, using `index` both to look up the page
 * in `pages` and to ask `thumbnailFor` for its thumbnail. The thumbnail arrives as a Compose
 * `State`, so the tile redraws when the result changes from loading to loaded or failed. Tapping
 * the tile passes `index` to `onPageClick`, and a tile whose index equals `selectedIndex` gets a
 * highlighted border.
 */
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

/*
 * Shows a PDF as a swipeable reader. The page count is read once per file on the IO dispatcher,
 * and then each pager page renders its own bitmap, keyed by file path and page index. The page
 * where swiping stops is reported to the caller, and a rendered page's bitmap can be handed to the
 * trace callback.
 */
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
            producePdfPage(file, page)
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

/*
 * Shows a list of image URIs as a swipeable comic reader and lays out a single reader page.
 * UriAtlasReader turns each URI into a pager entry and hands AtlasPager a callback that loads a
 * bitmap for a page index on demand. The index AtlasPager passes back is used directly on the
 * original URI list, so both lists must stay in the same order. ReaderPage stacks a title, the
 * page body, an optional caption, a page label and an optional trace button.
 */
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
        loadImage = { index, thumbnail ->
            val uri = pages[index]
            produceState<Result<Bitmap>?>(null, uri, thumbnail) {
                loadUriAtlas(context, uri, thumbnail)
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
                    image = remember(bitmap) { bitmap.asImageBitmap() },
                    maximumScale = 2f,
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

/*
 * Shows a PDF downloaded from a URL in a full-screen sheet, and renders single pages to bitmaps.
 * RemotePDFReader loads the file off the main thread. It shows a loading or failure message until
 * a file exists, then passes the file to TracePDFReader with the page number saved in shared
 * preferences. openPdf opens a renderer, runs one callback, and closes it afterwards;
 * renderPdfPage uses it to draw one page.
 */
@Composable
fun RemotePDFReader(
    title: String,
    url: String,
    onClose: () -> Unit,
    onUseAsTrace: (Bitmap) -> Unit,
) {
    val context = LocalContext.current
    val preferences = remember(context) { context.getSharedPreferences("pdf.reader", Context.MODE_PRIVATE) }
    val remote by
        produceState<Result<File>?>(null, url) {
            value =
                withContext(Dispatchers.IO) {
                    loadRemotePdf(url, context)
                }
        }
    FullScreenSheet(title, onClose, true) {
        val file = remote?.getOrNull()
        if (file != null) {
            // The last viewed page is stored per URL.
            val index = preferences.getInt(url, 0)
            // Keyed on preferences and url so the reader gets the same callback across
            // recompositions; apply saves each page change without blocking.
            val onPageChanged = remember(preferences, url) { { page: Int -> preferences.edit().putInt(url, page).apply() } }
            TracePDFReader(file, initialPage = index, onPageChanged = onPageChanged, onUseAsTrace = onUseAsTrace)
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(if (remote == null) R.string.document_library_loading else R.string.document_library_pdf_open_failed))
            }
        }
    }
}

internal fun <T> openPdf(
    file: File,
    render: (PdfRenderer) -> T,
): T {
    val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    // The renderer owns the descriptor once built; close it here only if construction fails.
    val renderer =
        try {
            PdfRenderer(descriptor)
        } catch (e: Throwable) {
            descriptor.close()
            throw e
        }
    // use closes the renderer, and with it the descriptor, even when render throws.
    return renderer.use(render)
}

fun renderPdfPage(
    file: File,
    index: Int,
): Bitmap =
    openPdf(file) { renderer ->
        renderer.openPage(index).use { page ->
            val scale = 2048f / maxOf(page.width, page.height)
            // The longer side is scaled to 2048 pixels: a 612 by 792 page gives scale 2048/792 ≈
            // 2.586, so the bitmap is 1583 by 2048. Each side is at least 1.
            Bitmap
                .createBitmap(
                    (page.width * scale).roundToInt().coerceAtLeast(1),
                    (page.height * scale).roundToInt().coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888,
                ).apply {
                    // The bitmap is filled white before the page is drawn, so areas the page
                    // leaves blank come out white.
                    eraseColor(android.graphics.Color.WHITE)
                    page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
        }
    }

/*
 * Lays out one atlas page inside a BoxWithConstraints scope as a vertically scrolling column: a
 * preview area sized from the available width and height and the image's aspect ratio, followed by
 * the title, caption and page number. The preview bitmap comes from the primary result, or the
 * fallback result when the primary has none. Only the primary bitmap is ever handed to onUse. With
 * no bitmap, the area shows an unlock button, a lock icon, an empty message or a progress
 * indicator, depending on page.locked, onLocked and loadingOriginal.
 */
/**
 * A null model and a failed Result are treated the same: neither gives a bitmap. The receiver
 * scope supplies maxWidth and maxHeight for the sizing below.
 */
@Composable
private fun BoxWithConstraintsScope.AtlasImagePageContent(
    imageModel: Result<Bitmap>?,
    fallbackImageModel: Result<Bitmap>?,
    page: AtlasPage,
    onLocked: (() -> Unit)?,
    loadingOriginal: Boolean,
    onUse: ((Bitmap) -> Unit)?,
    pageNumber: Int,
) {
    // 只有主图可作为新底图；预览在主图缺失时退回备用图。
    val primary = imageModel?.getOrNull()
    val resolved = primary ?: fallbackImageModel?.getOrNull()
    // Width over height. For example, an 800 by 1200 bitmap gives about 0.667. It stays null when
    // there is no bitmap, and the sizing then falls back to the full bounds.
    val aspectRatio = resolved?.let { it.width.toFloat() / it.height }
    // Read out here, since the Column's scope hides the constraints scope's members.
    val maxWidth = maxWidth
    val maxHeight = maxHeight
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("atlas.page.scroll")
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 预览高度：先按说明文字和横竖屏预留下方空间，再按图片宽高比收窄，宽度不超出可视区。
        val reservedPreviewHeight = if (page.caption.isBlank()) {
            // Space kept below the preview for the text column: 72dp with no caption, 132dp in
            // landscape and 210dp in portrait.
            72.dp
        } else if (maxWidth > maxHeight) {
            132.dp
        } else {
            210.dp
        }
        // The result is clamped so the preview gets at least 220dp but never more than maxHeight.
        // For example, 800 minus 210 gives 590 and is kept, 300 minus 210 gives 90 and is raised
        // to 220, and with maxHeight at 150 both bounds are 150.
        val maxPreviewHeight = (maxHeight - reservedPreviewHeight).coerceIn(
            minOf(220.dp, maxHeight),
            maxHeight,
        )
        val availablePreviewHeight = if (aspectRatio == null) {
            maxPreviewHeight
        } else {
            // The height is limited by the full-width height and the cap. For example, maxWidth
            // 400 at 0.667 gives 600, capped to 590, and the width below becomes min(400, 590 ×
            // 0.667 ≈ 393) = 393.
            minOf(maxWidth / aspectRatio, maxPreviewHeight)
        }
        val previewWidth = if (aspectRatio == null) {
            maxWidth
        } else {
            minOf(maxWidth, availablePreviewHeight * aspectRatio)
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(availablePreviewHeight),
            contentAlignment = Alignment.Center,
        ) {
            if (resolved != null) {
                Box(
                    modifier = Modifier
                        .width(previewWidth)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Keyed on the bitmap, so the conversion runs again only when the resolved
                    // bitmap changes.
                    val imageBitmap = remember(resolved) { resolved.asImageBitmap() }
                    InspectableImage(
                        imageBitmap,
                        2f,
                        page.title,
                        Modifier
                            .fillMaxSize()
                            .testTag("reader.image"),
                    )
                    // While this flag is true, the progress indicator is drawn over the
                    // bottom-right corner of the image.
                    if (loadingOriginal) {
                        TraceThumbnailProgress(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(8.dp),
                        )
                    }
                    // The check requires primary, so a preview coming only from the fallback shows
                    // no use button.
                    if (onUse != null && primary != null) {
                        Button(
                            onClick = { onUse(primary) },
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(8.dp)
                                .testTag("atlas.useAsTrace"),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                        ) {
                            TraceReadersSingletons.traceIconLabel(this)
                        }
                    }
                }
            } else if (page.locked) {
                // Pro 锁定页：有解锁回调时给出解锁按钮，否则只显示锁图标。
                if (onLocked != null) {
                    Button(onClick = onLocked) {
                        TraceReadersSingletons.proUserText(this)
                    }
                } else {
                    Icon(
                        imageVector = Icons.Outlined.Lock,
                        contentDescription = stringResource(R.string.pro_user),
                    )
                }
            } else if (!loadingOriginal && (imageModel != null || fallbackImageModel != null)) {
                Text(
                    text = stringResource(R.string.trace_picker_empty),
                    modifier = Modifier.padding(24.dp),
                    textAlign = TextAlign.Center,
                )
            } else {
                // Also reached when both models are null, so a page that is still loading shows
                // progress rather than the empty message.
                TraceThumbnailProgress()
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A null or blank title adds no Text at all, so the spacing does not leave a gap for
            // it.
            page.title?.takeIf { it.isNotBlank() }?.let { title ->
                Text(text = title, style = MaterialTheme.typography.titleMedium)
            }
            if (page.caption.isNotBlank()) {
                Text(text = page.caption, style = MaterialTheme.typography.bodyMedium)
            }
            // pageNumber goes into the format string exactly as passed, with no offset added here.
            Text(
                text = stringResource(R.string.story_library_page_short_format, pageNumber),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * One pager page: with previews on, only the settled page loads its original image; the rest
 * show a preview. Locked pages load nothing and offer the unlock action.
 */
@Composable
private fun pagerPageContent(
    pages: List<AtlasPage>,
    pagerState: PagerState,
    usePreviews: Boolean,
    bitmapFor: @Composable (Int, Boolean) -> State<Result<Bitmap>?>,
    onSettledPageLoaded: @Composable ((Int, Int) -> Unit)?,
    onUseAsTrace: ((Int, Bitmap) -> Unit)?,
    onLockedPage: ((Int) -> Unit)?,
    directoryState: State<Boolean>,
    direction: MutableIntState,
    onPageChanged: ((Int) -> Unit)?,
    pagerScope: PagerScope,
    index: Int,
) {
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
        !directoryState.value &&
        !pagerState.isScrollInProgress &&
        original != null &&
        original.isSuccess
    ) {
        onSettledPageLoaded(index, direction.intValue)
    }
    // Null when onUseAsTrace is null; otherwise it reports the chosen index before handing
    // over the bitmap.
    val useAsTrace = if (onUseAsTrace == null) null else { bitmap: Bitmap ->
        onPageChanged?.invoke(index)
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
        AtlasImagePageContent(
            imageModel = original,
            fallbackImageModel = preview,
            page = page,
            onLocked = onLockedPage,
            loadingOriginal = loadingOriginal,
            onUse = onUseAsTrace,
            pageNumber = pageNumber,
        )
    }
}
