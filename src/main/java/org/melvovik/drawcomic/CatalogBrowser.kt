/*
 * Lets the trace picker browse one library in Compose, from topics to series to pages, and then
 * open a page in a reader. Each level loads through produceState: the cached result is emitted
 * first, then a refreshed one. Each load is keyed on the shared refresh counter, so bumping that
 * counter restarts every level's load. The caller owns topicId and seriesId. When one of them
 * matches a loaded item, the browser moves one level deeper, and an early return keeps only one
 * level on screen at a time. The series cover is built as a TraceTemplate so it loads through the
 * same bitmap path as the pages.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melvovik.drawcomic.data.CatalogTopicRepository
import org.melvovik.drawcomic.data.TopicLoadResult
import org.melvovik.drawcomic.data.TraceLibraryManifestLoadResult
import org.melvovik.drawcomic.data.TraceLibrarySeriesSummary
import org.melvovik.drawcomic.model.TraceCategory
import org.melvovik.drawcomic.model.TraceTemplate
import org.melvovik.drawcomic.model.remoteImageUrl
import org.melvovik.drawcomic.data.TraceLibraryCatalogLoadResult
import org.melvovik.drawcomic.data.TraceLibraryRepository
import org.melvovik.drawcomic.data.withRemoteCatalogWorker
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration

/**
 * Loads the series catalog of a leaf library by running repository.loadCatalog inside
 * withRemoteCatalogWorker. autoRefresh is read once, at call time, so a later change does not
 * affect a load that is already running.
 */
internal suspend fun loadLeafCatalog(
    context: Context?,
    root: TraceDrawingKitConfiguration,
    library: TraceDrawingCatalogConfiguration,
    manual: Boolean,
    autoRefresh: MutableState<Boolean>,
): TraceLibraryCatalogLoadResult {
    // The context must not be null here, since the !! throws on null.
    val repository = TraceLibraryRepository(context!!)

    return withRemoteCatalogWorker {
        repository.loadCatalog(
            root,
            library,
            manual,
            autoRefresh.value,
        )
    }
}

/**
 * One library of the trace picker: its topics when it is a topics catalog, then a catalog's series,
 * then a series' pages. A page opens in the atlas reader, or as a PDF in a document library; the
 * reader's "use as trace" hands the page to onTemplateSelected.
 */
@Composable
internal fun TraceLibraryBrowser(
    root: TraceDrawingKitConfiguration,
    library: TraceDrawingCatalogConfiguration,
    isDocuments: Boolean,
    pane: String,
    selection: MutableState<CatalogSelection>,
    topicId: MutableState<String?>,
    seriesId: MutableState<String?>,
    refresh: MutableIntState,
    autoRefresh: MutableState<Boolean>,
    locales: List<String>,
    selectedTemplateId: String?,
    isProUnlocked: Boolean,
    onTemplateSelected: (TraceTemplate, TraceDrawingKitConfiguration, Bitmap?) -> Unit,
    onLocked: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered per onDismiss and given the same topicId and seriesId states that choose the
    // deeper levels.
    val onBack = remember(onDismiss) { TracePickerBackAction(onDismiss, seriesId, topicId) }
    // A topics catalog lists catalogs; the chosen topic's catalog holds the series.
    var leaf = library
    if (library.type == "topics") {
        val topicRepository = remember { CatalogTopicRepository(context.applicationContext) }
        // Keyed on library and the refresh count. The value stays null until the cached topics
        // arrive, and null is what shows the loading message.
        val topics = produceState<TopicLoadResult?>(null, library, refresh.intValue) {
            value = loadCachedTopics(topicRepository, root, library)
            value = loadTopicsWithRetry(topicRepository, root, library, refresh)
        }
        // Runs again each time the topics value changes, so covers are prefetched for both the
        // cached result and the refreshed one.
        LaunchedEffect(topics.value) { CatalogCoverPrefetch(topics, context, library, root).invoke(this) }
        val items = topics.value?.topics.orEmpty()
        // A topicId that matches no loaded topic, including one checked while topics are still
        // loading, keeps the browser on the topic grid.
        val topic = items.firstOrNull { it.id == topicId.value }
        if (topic == null) {
            if (items.isEmpty()) {
                // Shown above a grid that still composes with no items. Retry goes through the
                // shared refresh counter.
                LibraryMessage(topics.value == null, topics.value?.failed == true, R.string.topic_catalog_loading, R.string.topic_catalog_load_failed, R.string.topic_catalog_empty, refresh)
            }
            val onSelection = remember(selection) { TracePickerSelectHandler(context, selection) }
            PickerGrid {
                items(items.size, key = { items[it].id }) { index ->
                    CatalogTopicItem(items, index, library, root, selection.value, pane, topicId, onSelection, locales)
                }
            }
            // Stops here so the series and page levels are not composed while topics are listed.
            return
        }
        // From here on, every load, storage key and configuration uses the chosen topic's catalog
        // rather than the topics library.
        leaf = topic.resolvedCatalog(library)
        LevelHeader(topic.catalog.localizedTitle(topic.id, locales), onBack)
    }
    // Document libraries and trace libraries get different kit configurations for the same leaf.
    val configuration = if (isDocuments) root.configurationForDocumentLibrary(leaf) else root.configurationForTraceLibrary(leaf)
    val repository = remember { TraceLibraryRepository(context.applicationContext) }
    // The manual flag is refresh > 0. The first load, with refresh at 0, is not manual; after one
    // tap on refresh, refresh is 1 and every later load counts as manual.
    val catalog by produceState<TraceLibraryCatalogLoadResult?>(null, leaf, refresh.intValue) {
        value = loadCachedLibraryCatalog(repository, root, leaf)
        value = loadLeafCatalog(context, root, leaf, refresh.intValue > 0, autoRefresh)
    }
    val series = catalog?.series.orEmpty()
    // Cover loading restarts whenever the series list changes.
    LaunchedEffect(series) { loadLibraryCovers(series, context, configuration) }
    val activeSeries = series.firstOrNull { it.id == seriesId.value }
    if (activeSeries == null) {
        if (series.isEmpty()) {
            LibraryMessage(catalog == null, catalog?.failed == true, R.string.trace_picker_loading, R.string.topic_catalog_load_failed, R.string.trace_picker_empty, refresh)
        }
        // Remembered per leaf. It stores the series id under the leaf's id, in document or story
        // storage depending on isDocuments.
        val onSeriesSelected = remember(leaf) {
            { item: TraceLibrarySeriesSummary ->
                seriesId.value = item.id
                if (isDocuments) {
                    DocumentLibraryReadingPositionStorage.saveSeriesId(context, item.id, leaf.id)
                } else {
                    StoryLibraryReadingPositionStorage.saveSeriesId(context, item.id, leaf.id)
                }
            }
        }
        // Stays null until a catalog exists. In that case series is also empty, so the grid never
        // calls it.
        val content = catalog?.let {
            TraceLibrarySeriesItemContent(series, seriesId.value, configuration, it, isProUnlocked, 150.dp, onSeriesSelected)
        }
        PickerGrid {
            items(series.size, key = { series[it].id }) { index -> content?.invoke(this, index) }
        }
        return
    }
    // Falls back to "en" while no catalog is loaded.
    val localeCode = catalog?.activeLocaleCode ?: "en"
    LevelHeader(activeSeries.localizedTitle(localeCode), onBack)
    // Remembered without keys, so it persists across manifest reloads; it is passed to
    // refreshLibraryManifest with the refresh count.
    val lastManualRefresh = remember { mutableStateOf(0) }
    // Restarts when the leaf, the active series or the refresh count changes, again emitting
    // cached then refreshed.
    val manifest by produceState<TraceLibraryManifestLoadResult?>(null, leaf, activeSeries, refresh.intValue) {
        value = loadCachedLibraryManifest(context, root, leaf, activeSeries)
        value = refreshLibraryManifest(0 to refresh.intValue, context, root, leaf, activeSeries, autoRefresh.value, lastManualRefresh)
    }
    val current = manifest
    // A pro series shows its first freePreviewPageCount pages to everyone.
    val pageTemplates = remember(current) {
        // A non-pro series marks every page free. In a pro series with freePreviewPageCount 2,
        // pages 0 and 1 are free and page 2 onward is not. When current is null, orEmpty leaves
        // nothing to map, so the !! inside the lambda is only reached with a manifest present.
        current?.pages.orEmpty().mapIndexed { index, page ->
            page.toTraceTemplate(leaf, activeSeries, current!!.activeLocaleCode, index, !activeSeries.isPro || index < activeSeries.freePreviewPageCount)
        }
    }
    LaunchedEffect(pageTemplates) { loadPageCovers(pageTemplates, context, configuration) }
    // Resets to no open page whenever the active series changes.
    var readerPage by remember(activeSeries) { mutableStateOf<Int?>(null) }
    if (current == null || current.pages.isEmpty()) {
        // failed is passed as false, so this level shows the loading or empty text but no retry
        // button.
        LibraryMessage(current == null, false, R.string.trace_picker_loading, R.string.topic_catalog_load_failed, R.string.trace_picker_empty, refresh)
        return
    }
    // In a document library, a locked page for a user without Pro calls onLocked. Any other page
    // opens the reader at the page's position, found by indexOf, which returns the first equal
    // template.
    val onPage = remember(pageTemplates) {
        { template: TraceTemplate ->
            if (isDocuments && !template.isFree && !isProUnlocked) onLocked() else readerPage = pageTemplates.indexOf(template)
        }
    }
    val content = TraceLibraryPageItemContent(
        current.pages, current, pageTemplates, configuration, selectedTemplateId, isProUnlocked, 150.dp, context, leaf, activeSeries, onPage,
    )
    PickerGrid {
        items(current.pages.size, key = { current.pages[it].id }) { index -> content(this, index) }
    }
    // The reader is composed after the grid, and only while a page is open.
    val index = readerPage ?: return
    val title = activeSeries.localizedTitle(localeCode)
    if (isDocuments) {
        // The PDF reader gets the page's remote URL, or an empty string when it has none. Using it
        // as a trace hands over the bitmap it produces.
        RemotePDFReader(
            title = title,
            url = pageTemplates[index].remoteImageUrl.orEmpty(),
            onClose = { readerPage = null },
            onUseAsTrace = { bitmap -> onTemplateSelected(pageTemplates[index], configuration, bitmap) },
        )
    } else {
        // Closing the dialog clears readerPage. Only this atlas path saves the page id as the
        // reading position, under the leaf and series ids.
        FullScreenDialog({ readerPage = null }) {
            TraceAtlasReader(
                pages = pageTemplates,
                configuration = configuration,
                isProUnlocked = isProUnlocked,
                initialPage = index,
                onPageChanged = { page -> StoryLibraryReadingPositionStorage.savePageId(context, current.pages[page].id, leaf.id, activeSeries.id) },
                onUseAsTrace = { template, bitmap -> onTemplateSelected(template, configuration, bitmap) },
                onLockedPage = { onLocked() },
                title = title,
                onBack = { readerPage = null },
            )
        }
    }
}

@Composable
private fun LevelHeader(title: String, onBack: () -> Unit) {
    // The title is kept to one ellipsized line so long names do not push the back button aside.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription =
                stringResource(R.string.trace_library_back))
        }
        Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Loading, failed (with a refresh) or empty, for a level that has nothing to show yet.
 */
@Composable
private fun LibraryMessage(loading: Boolean, failed: Boolean, loadingText: Int, failedText: Int, emptyText: Int, refresh: MutableIntState) {
    Column(Modifier.fillMaxWidth()) {
        // Loading takes precedence over failed, and failed over empty. With both loading and
        // failed true, the loading text shows next to the retry button.
        PickerMessage(if (loading) loadingText else if (failed) failedText else emptyText)
        if (failed) {
            // Incrementing the counter changes the produceState keys above, which restarts the
            // loads.
            TextButton(onClick = { refresh.intValue++ }, Modifier.padding(horizontal = 16.dp)) {
                Text(text = stringResource(R.string.trace_library_refresh_now))
            }
        }
    }
}

/**
 * A series' card: its cover, title and subtitle, with the lock badge while it is Pro only.
 */
@Composable
internal fun TraceLibraryCard(
    summary: TraceLibrarySeriesSummary,
    selected: Boolean,
    configuration: TraceDrawingKitConfiguration,
    activeLocaleCode: String,
    locked: Boolean,
    thumbnailHeight: Dp,
    onClick: () -> Unit,
) {
    // The value is null until the bitmap loads, and the rounded box stays empty until then.
    val cover = rememberTemplateBitmap(traceLibraryCoverTemplate(summary), configuration).value
    Column(
        modifier = Modifier.traceCard(selected, onClick),
    ) {
        Box(Modifier.fillMaxWidth().height(thumbnailHeight).clip(RoundedCornerShape(12.dp))) {
            cover?.let {
                Image(
                    bitmap = remember(it) { it.asImageBitmap() },
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            if (locked) {
                // The lock badge sits in the top-end corner of the cover, with a fully rounded
                // shape.
                Surface(Modifier.align(Alignment.TopEnd).padding(6.dp), RoundedCornerShape(50), content = TraceReadersSingletons.lockIcon)
            }
        }
        Text(summary.localizedTitle(activeLocaleCode), Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
        // A blank subtitle is left out entirely rather than taking up an empty line.
        summary.localizedSubtitle(activeLocaleCode).takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The series cover as a template, so it loads and caches like any trace image.
 */
internal fun traceLibraryCoverTemplate(summary: TraceLibrarySeriesSummary): TraceTemplate = TraceTemplate(
    id = "series:${summary.id}",
    category = TraceCategory("series"),
    index = summary.sortOrder,
    title = summary.title,
    prompt = summary.subtitle,
    isFree = true,
    thumbnailAssetName = null,
    imageUrl = summary.remoteCoverUrl(),
    imagePath = summary.coverImagePath,
    imageName = summary.coverImageName,
    imageAssetKey = summary.coverAssetKey,
    imageBaseUrl = summary.baseUrl,
)
