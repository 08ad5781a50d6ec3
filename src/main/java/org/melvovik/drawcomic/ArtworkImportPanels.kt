/*
 * Provides two full-screen Compose panels: one picks a pixel size for a new canvas, and one
 * previews a PDF's pages and imports a chosen page. NewCanvasPanel holds the width and height as
 * editable text. A preset or the orientation toggle rewrites both fields, and the parsed values go
 * to onCreate. For an A4 preset, the paper size in points is also passed. PdfImportPanel keeps the
 * page text field, the pager and an importing flag in step, and blocks closing and paging while
 * the suspend onImport call runs.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.melvovik.drawcomic.drawing.PaperSize

/**
 * Lets the user pick a canvas size and passes the parsed pixel size to onCreate, along with a
 * paper size only when the A4 preset is selected. device and existing are the screen size and the
 * current canvas size. Everything shown is derived from local state, so nothing outside the panel
 * changes until onCreate or onClose runs.
 */
@Composable
internal fun NewCanvasPanel(
    device: IntSize,
    existing: IntSize,
    onClose: () -> Unit,
    onCreate: (IntSize, PaperSize?) -> Unit,
) {
    // The device size seen when the panel first opened.
    val initialDevice = remember { device }
    // Starts in landscape when the screen is wider than tall; for example, 2400×1080 starts
    // landscape with fields 2400 and 1080.
    var landscape by remember { mutableStateOf(initialDevice.width > initialDevice.height) }
    var preset by remember { mutableStateOf(CanvasPreset.Screen) }
    var width by remember { mutableStateOf(initialDevice.width.toString()) }
    var height by remember { mutableStateOf(initialDevice.height.toString()) }
    var menuOpen by remember { mutableStateOf(false) }
    // Empty or non-numeric text parses to 0, which falls outside 2..16_384, so the field shows its
    // error and Create stays disabled.
    val requestedWidth = width.toIntOrNull() ?: 0
    val requestedHeight = height.toIntOrNull() ?: 0
    // Whether Create is enabled; the message below shows that this check can fail even when both
    // sides are in range.
    val valid = validCanvasSize(requestedWidth, requestedHeight)
    // Selects a preset and, except for Custom, rewrites both fields from its size, oriented by the
    // current landscape flag. Custom keeps whatever is typed.
    fun apply(next: CanvasPreset) {
        preset = next
        val size = when (next) {
            CanvasPreset.Screen -> initialDevice
            // Falls back to the screen size unless both sides of the existing canvas exceed 1
            // pixel.
            CanvasPreset.Current -> existing.takeIf { it.width > 1 && it.height > 1 } ?: initialDevice
            CanvasPreset.Custom -> IntSize(requestedWidth, requestedHeight)
            else -> requireNotNull(next.size)
        }
        // The preset's own orientation is ignored: the longer side goes to width in landscape and
        // to height in portrait, so a 1080×2400 size in landscape fills in 2400 and 1080.
        if (next != CanvasPreset.Custom) {
            val short = minOf(size.width, size.height)
            val long = maxOf(size.width, size.height)
            width = (if (landscape) long else short).toString()
            height = (if (landscape) short else long).toString()
        }
    }
    // Closing the dialog by back or outside tap calls onClose without creating anything.
    FullScreenDialog(onClose) {
        Column(Modifier.fillMaxSize().background(drawingPanelBackground)) {
            DrawingPanelHeader(
                title = stringResource(R.string.canvas_new),
                onClose = onClose,
                true,
                actions = {
                    PanelTextAction(
                        label = stringResource(R.string.canvas_create),
                        onClick = {
                            onCreate(
                                IntSize(requestedWidth, requestedHeight),
                                if (preset == CanvasPreset.A4) {
                                    // A4 in PostScript points.
                                    if (landscape) {
                                        // Landscape A4 swaps the point dimensions, so the longer
                                        // side is the width, matching the field orientation.
                                        PaperSize(
                                            841.8898f,
                                            595.2756f,
                                        )
                                    } else {
                                        PaperSize(595.2756f, 841.8898f)
                                    }
                                } else {
                                    // Every preset other than A4 yields no paper size, so only the
                                    // pixel size is passed.
                                    null
                                },
                            )
                        },
                        modifier = Modifier.testTag("canvas.create"),
                        enabled = valid,
                    )
                },
            )
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            ) {
                Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Preset row: a text button opens a dropdown of every CanvasPreset, with a
                        // check mark on the selected one.
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.canvas_presets), Modifier.weight(1f))
                            Box {
                                TextButton(onClick = { menuOpen = true }) {
                                    MenuLabel(
                                        stringResource(preset.nameRes),
                                        R.drawable.canvas_focus_down,
                                    )
                                }
                                DropdownMenu(menuOpen, { menuOpen = false }) {
                                    // Choosing an entry applies it through apply, so Custom here
                                    // leaves the typed fields untouched.
                                    CanvasPreset.entries.forEach { item ->
                                        DropdownMenuItem(
                                            text = { Text(stringResource(item.nameRes)) },
                                            onClick = {
                                                apply(item)
                                                menuOpen = false
                                            },
                                            trailingIcon = {
                                                if (item == preset) {
                                                    DrawingIcon(R.drawable.nav_check)
                                                }
                                            },
                                        )
                                    }
                                }
                            }
                        }
                        // Input is cut to 6 characters, and any edit switches the preset to
                        // Custom, so the A4 paper size is dropped once a field is typed in.
                        OutlinedTextField(
                            value = width,
                            onValueChange = {
                                width = it.take(6)
                                preset = CanvasPreset.Custom
                            },
                            modifier = Modifier.fillMaxWidth().testTag("canvas.width"),
                            label = { Text(stringResource(R.string.canvas_width)) },
                            suffix = { Text("px") },
                            isError = requestedWidth !in 2..16_384,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                        )
                        // Mirrors the width field with the same 6-character cap, switch to Custom
                        // and range check.
                        OutlinedTextField(
                            value = height,
                            onValueChange = {
                                height = it.take(6)
                                preset = CanvasPreset.Custom
                            },
                            modifier = Modifier.fillMaxWidth().testTag("canvas.height"),
                            label = { Text(stringResource(R.string.canvas_height)) },
                            suffix = { Text("px") },
                            isError = requestedHeight !in 2..16_384,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                        )
                        // If both sides are in range yet the size is invalid, the message blames
                        // the area; otherwise it blames a dimension. For example, 16000×16000 gets
                        // the area message whenever validCanvasSize rejects it.
                        if (!valid) {
                            Text(
                                if (requestedWidth in 2..16_384 && requestedHeight in 2..16_384) {
                                    stringResource(R.string.canvas_area_error)
                                } else {
                                    stringResource(R.string.canvas_dimension_error)
                                },
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        HorizontalDivider()
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                stringResource(R.string.canvas_orientation),
                                Modifier.weight(1f),
                            )
                            // Flips orientation and swaps the two field texts, so 1080×2400
                            // becomes 2400×1080 without changing the preset.
                            TextButton(
                                onClick = {
                                    landscape = !landscape
                                    val nextWidth = height
                                    height = width
                                    width = nextWidth
                                },
                                modifier = Modifier.testTag("canvas.orientation"),
                            ) {
                                MenuLabel(
                                    stringResource(
                                        if (landscape) {
                                            R.string.canvas_orientation_landscape
                                        } else {
                                            R.string.canvas_orientation_portrait
                                        },
                                    ),
                                    R.drawable.nav_sort,
                                )
                            }
                        }
                        // Shows the A4 millimetre size in the current orientation, as a note next
                        // to the pixel fields.
                        if (preset == CanvasPreset.A4) {
                            val millimeters =
                                if (landscape) "297 × 210" else "210 × 297"
                            Text(
                                "$millimeters mm · 300 ppi",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Previews each page of a PDF in a vertical pager and calls onImport with the zero-based index of
 * the settled page. A bottom bar offers previous and next buttons plus a page-number field when
 * there is more than one page. While importing is true, closing, paging and editing are all
 * blocked.
 */
@Composable
internal fun PdfImportPanel(
    source: PdfImportSource,
    onClose: () -> Unit,
    onImport: suspend (Int) -> Unit,
) {
    // The page count is read from source.pages through the lambda each time the pager asks for it.
    val pagerState = rememberPagerState(pageCount = { source.pages })
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    var pageText by remember { mutableStateOf("1") }
    var importing by remember { mutableStateOf(false) }
    var showError by remember { mutableStateOf(false) }
    // The disposable built from source is disposed when source changes or the panel leaves
    // composition.
    DisposableEffect(source) {
        PdfSourceDisposable(source)
    }
    // Each time a swipe settles, the number field is overwritten with the 1-based page, so typed
    // text that was not submitted is replaced.
    LaunchedEffect(pagerState.settledPage) {
        pageText = (pagerState.settledPage + 1).toString()
    }
    // Jumps to a zero-based page, doing nothing when the index is out of range; for example,
    // entering 0 gives -1 and is dropped. Clearing focus first takes the cursor out of the number
    // field before scrolling.
    fun go(index: Int) {
        if (index !in 0 until source.pages) return
        scope.launch {
            focusManager.clearFocus()
            pagerState.scrollToPage(index)
            pageText = (index + 1).toString()
        }
    }
    // Back or outside taps are ignored during an import, so the panel cannot close while onImport
    // is still running.
    FullScreenDialog({ if (!importing) onClose() }) {
        Column(Modifier.fillMaxSize().background(drawingPanelBackground)) {
            DrawingPanelHeader(
                title = source.title,
                onClose = { if (!importing) onClose() },
                true,
                actions = {
                    PanelTextAction(
                        label = stringResource(R.string.import_pdf_confirm),
                        onClick = {
                            importing = true
                            val page = pagerState.settledPage
                            scope.launch {
                                // Failures raise the error dialog through the callback, and the
                                // trailing block clears importing, which re-enables closing,
                                // paging and Confirm.
                                runPdfImport(onImport, page, { showError = true }) {
                                    importing = false
                                }
                            }
                        },
                        modifier = Modifier.testTag("pdf.import.confirm"),
                        enabled = !importing && !pagerState.isScrollInProgress,
                    )
                },
            )
            if (importing) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // Each page loads its own preview, keyed on source and page, so changing either one
            // restarts loading.
            VerticalPager(
                state = pagerState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .testTag("pdf.import.preview"),
                userScrollEnabled = !importing,
            ) { page ->
                val preview by produceState<Result<Bitmap>?>(
                    initialValue = null,
                    key1 = source,
                    key2 = page,
                ) { loadPreview(source, page) }
                Box(
                    Modifier.fillMaxSize().padding(10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null preview means loading is still under way, a success shows the bitmap
                    // fitted to the box, and a failure shows the open-failed text.
                    val bitmap = preview?.getOrNull()
                    when {
                        bitmap != null -> Image(
                            bitmap.asImageBitmap(),
                            stringResource(
                                R.string.story_library_page_short_format,
                                page + 1,
                            ),
                            Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                        preview == null -> CircularProgressIndicator()
                        else -> Text(
                            stringResource(R.string.document_library_pdf_open_failed),
                        )
                    }
                }
            }
            // The navigation bar is shown only for documents with at least two pages.
            if (source.pages > 1) {
                val current = pagerState.settledPage
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(horizontal = 6.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The description uses current as the 1-based number of the previous page: on
                    // index 3 (page 4) it names page 3, and on index 0 it is clamped to 1.
                    IconButton(
                        { go(pagerState.settledPage - 1) },
                        enabled = !importing && current > 0,
                    ) {
                        DrawingIcon(
                            R.drawable.nav_chevron_back,
                            stringResource(
                                R.string.story_library_page_short_format,
                                current.coerceAtLeast(1),
                            ),
                        )
                    }
                    // Input is cut to 7 characters; pressing Go parses it and jumps, and go
                    // silently ignores numbers outside 1..pages.
                    OutlinedTextField(
                        value = pageText,
                        onValueChange = { pageText = it.take(7) },
                        modifier = Modifier
                            .width(72.dp)
                            .testTag("pdf.import.number"),
                        enabled = !importing,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Go,
                        ),
                        keyboardActions = KeyboardActions(onGo = {
                            pageText.toIntOrNull()?.let { go(it - 1) }
                        }),
                    )
                    Text(
                        "/ ${source.pages}",
                        Modifier.padding(horizontal = 8.dp),
                    )
                    val pageNumber = pageText.toIntOrNull()
                    // Enabled only when the text parses to a number in 1..pages, so the non-null
                    // requirement in onClick holds whenever the button can be tapped.
                    TextButton(
                        onClick = { go(requireNotNull(pageText.toIntOrNull()) - 1) },
                        enabled = !importing && (pageNumber ?: 0) in 1..source.pages,
                    ) {
                        Text(stringResource(R.string.story_library_go))
                    }
                    // The description names the next page as current + 2 (1-based), capped at the
                    // page count; for example, index 0 gives page 2.
                    IconButton(
                        { go(pagerState.settledPage + 1) },
                        modifier = Modifier.testTag("pdf.import.next"),
                        enabled = !importing && current + 1 < source.pages,
                    ) {
                        DrawingIcon(
                            R.drawable.nav_chevron_forward,
                            stringResource(
                                R.string.story_library_page_short_format,
                                (current + 2).coerceAtMost(source.pages),
                            ),
                        )
                    }
                }
            }
        }
    }
    // Shown after a failed import and dismissed by OK or an outside tap, without closing the
    // panel.
    if (showError) {
        AlertDialog(
            onDismissRequest = { showError = false },
            confirmButton = {
                TextButton({ showError = false }) {
                    Text(stringResource(R.string.common_ok))
                }
            },
            title = { Text(stringResource(R.string.import_pdf_failed)) },
        )
    }
}
