package org.melvovik.drawcomic

import android.content.res.Configuration
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.melvovik.drawcomic.drawing.TraceCanvasController
import org.melvovik.drawcomic.drawing.TraceDrawingCanvasView
import org.melvovik.drawcomic.model.DrawingBrush
import org.melvovik.drawcomic.model.ReferenceDisplayMode
import org.melvovik.drawcomic.ui.theme.TraceDrawingTheme

/**
 * The app's host: the current artwork's canvas with its HUD, and the panels over it.
 */
@Composable
fun DrawComicApp() = TraceDrawingTheme {
    val activity = LocalContext.current as MainActivity
    val store = remember { ArtworkStore.shared(activity) }
    val library by store.library.collectAsState()
    val artwork = library.current
    val view = LocalView.current
    val configuration = LocalConfiguration.current
    val large = configuration.smallestScreenWidthDp >= 600
    val controller = remember { TraceCanvasController() }
    var tools by remember { mutableStateOf(DrawingToolStateStorage.load(activity)) }
    val eraserBehavior = remember { CanvasPreferences.eraserBehavior(activity) }
    var lasso by remember { mutableStateOf(false) }
    var isFocused by rememberSaveable { mutableStateOf(false) }
    var isShowingSizePanel by remember { mutableStateOf(false) }
    var isShowingBrushSheet by remember { mutableStateOf(false) }
    var trialBrush by remember { mutableStateOf<DrawingBrush?>(null) }
    var isFilling by remember { mutableStateOf(false) }
    val isShowingArtworkError = remember { mutableStateOf(false) }
    var isShowingArtworkCenter by remember { mutableStateOf(false) }
    var isStartingNewArtwork by remember { mutableStateOf(false) }
    var pdfImport by remember { mutableStateOf<PdfImportSource?>(null) }
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    val scope = rememberCoroutineScope()
    val temporaryTool = when {
        tools.activeBrush.isEraser -> TemporaryTool.Eraser
        lasso -> TemporaryTool.Lasso
        else -> null
    }
    val brush = tools.activeBrush
    val width = tools.widths[brush] ?: BrushWidths.default(brush, large)

    fun select(next: DrawingBrush) {
        tools = tools.copy(activeBrush = next, lastNonEraserBrush = next)
    }
    fun toggleEraser() {
        tools = if (brush.isEraser) tools.copy(activeBrush = tools.lastNonEraserBrush)
        else tools.copy(activeBrush = DrawingBrush.Eraser)
    }
    // Steps the current brush's width by 0.1 within its limits.
    fun step(delta: Float) {
        tools = tools.copy(widths = tools.widths + (brush to BrushWidths.normalize(width + delta, BrushWidths.max(large))))
    }
    // Key events reach the current state through this; actions of panels not shown here fall
    // through to normal dispatch.
    val onShortcut by rememberUpdatedState { action: ShortcutAction ->
        when (action) {
            ShortcutAction.Eraser -> toggleEraser()
            ShortcutAction.Thinner -> step(-0.1f)
            ShortcutAction.Thicker -> step(0.1f)
            ShortcutAction.Lasso -> lasso = !lasso
            ShortcutAction.Undo -> controller.undo()
            ShortcutAction.Redo -> controller.redo()
            ShortcutAction.ZoomIn -> controller.adjustZoom(1.25f)
            ShortcutAction.ZoomOut -> controller.adjustZoom(0.8f)
            ShortcutAction.Fit -> controller.adjustZoom(null)
            ShortcutAction.Focus -> isFocused = !isFocused
            ShortcutAction.Artworks -> isShowingArtworkCenter = true
            ShortcutAction.NewArtwork -> {
                isStartingNewArtwork = true
                isShowingArtworkCenter = true
            }
            else -> action.brush?.let(::select) ?: return@rememberUpdatedState false
        }
        true
    }
    DisposableEffect(activity) {
        val bindings = ShortcutPreferences.load(activity)
        activity.handleShortcut = { event ->
            ShortcutChord.read(event)?.let { ShortcutPreferences.action(it, bindings) }?.let(onShortcut) ?: false
        }
        ShortcutHandlerDisposable(activity)
    }
    LaunchedEffect(store) { store.saveErrors.collect(ArtworkErrorCollector(isShowingArtworkError)) }
    // A file opened or shared from outside, or picked in the artwork center, becomes a new artwork
    // (an archive or an image) or opens the PDF page picker.
    fun receive(handoff: ArtworkHandoff) = scope.launch {
        try {
            when (val imported = ArtworkImport.read(activity, handoff)) {
                is ArtworkImport.Original -> store.import(imported.uri)
                is ArtworkImport.Image -> store.importImage(imported.bytes, canvasSize, imported.name)
                is ArtworkImport.Pdf -> pdfImport = imported.source
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            isShowingArtworkError.value = true
        }
    }
    // A handoff waits until the library is loaded, so the import does not take the place of the
    // artworks prepare() would list.
    val incoming by activity.incoming.collectAsState()
    LaunchedEffect(incoming, artwork != null) {
        val handoff = incoming ?: return@LaunchedEffect
        if (artwork == null) return@LaunchedEffect
        receive(handoff)
        activity.incoming.value = null
    }
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) { store.flushSoon() }
    LaunchedEffect(tools) { DrawingToolStateStorage.save(activity, tools) }
    controller.applyTool(brush, width, tools.inkColorArgb, eraserBehavior, lasso)
    // Each artwork that becomes current is restored once; the canvas reports its edits back.
    LaunchedEffect(artwork?.info?.id) {
        artwork ?: return@LaunchedEffect
        controller.restoreInitialDrawing(artwork.drawing)
        artwork.viewportSnapshot?.let(controller::restoreInitialViewportSnapshot)
    }
    val id = artwork?.info?.id
    DisposableEffect(controller, id) {
        if (id != null) {
            controller.onDrawingDidChange = { drawing -> store.update(id) { it.copy(drawing = drawing) } }
            controller.onViewportDidChange = { viewport ->
                store.update(id, edited = false, refreshThumbnail = false) { it.copy(viewportSnapshot = viewport) }
            }
        }
        controller.onFillingChanged = { isFilling = it }
        CanvasControllerDisposable(controller)
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val fallback = IntSize(constraints.maxWidth, constraints.maxHeight)
        LaunchedEffect(fallback) {
            canvasSize = displayCanvasSize(view, configuration, fallback)
            store.prepare(canvasSize)
        }
        AndroidView(
            factory = { TraceDrawingCanvasView(it).also(controller::attach) },
            modifier = Modifier.fillMaxSize(),
        )
        OverlayControls(
            layerCount = artwork?.drawing?.layers?.size ?: 1,
            referenceMode = artwork?.referenceMode ?: ReferenceDisplayMode.Background,
            hasReference = artwork?.reference != null,
            isFocused = isFocused,
            isLassoSelected = lasso,
            onToggleFocus = { isFocused = !isFocused },
            onOpenArtworkCenter = { isShowingArtworkCenter = true },
            onOpenLayers = {},
            phoneDockSide = remember { CanvasPreferences.dockSide(activity) },
            temporaryTool = temporaryTool,
            displayedBrush = tools.lastNonEraserBrush,
            inkColorArgb = tools.inkColorArgb,
            isShowingSizePanel = isShowingSizePanel,
            onToggleReferenceMode = {},
            onUndo = controller::undo,
            onRedo = controller::redo,
            onClear = controller::clear,
            onShowPicker = {},
            onShowBrushSheet = { isShowingBrushSheet = true },
            onToggleSizePanel = { isShowingSizePanel = !isShowingSizePanel },
            onToggleEraser = ::toggleEraser,
            onToggleLasso = { lasso = !lasso },
            onExitTool = {
                lasso = false
                if (brush.isEraser) tools = tools.copy(activeBrush = tools.lastNonEraserBrush)
            },
            onExport = {},
            onMoreTools = {},
        )
        if (isShowingSizePanel) {
            Surface(Modifier.align(Alignment.Center), shape = RoundedCornerShape(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { step(-0.1f) }) { DrawingIcon(R.drawable.nav_minus, stringResource(R.string.tool_size) + " −0.1") }
                    Text(width.toString(), Modifier.padding(horizontal = 8.dp))
                    IconButton(onClick = { step(0.1f) }) { DrawingIcon(R.drawable.nav_plus, stringResource(R.string.tool_size) + " +0.1") }
                }
            }
        }
        if (isFilling) {
            Surface(Modifier.align(Alignment.Center), shape = RoundedCornerShape(16.dp)) {
                Text(text = stringResource(R.string.fill_working), modifier = Modifier.padding(12.dp))
            }
        }
    }
    if (isShowingBrushSheet) {
        FullScreenSheet(stringResource(R.string.sheet_brushes_title), { isShowingBrushSheet = false }) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                DrawingBrush.drawing.forEach { tip ->
                    BrushTipPreviewRow(tip, tools.inkColorArgb, tools.widths[tip] ?: BrushWidths.default(tip, large), tip == brush,
                        onSelect = { select(tip); isShowingBrushSheet = false },
                        onTrial = { trialBrush = tip })
                }
            }
        }
    }
    trialBrush?.let { tip ->
        BrushTrialPanel(tip, tools.inkColorArgb, tools.widths[tip] ?: BrushWidths.default(tip, large),
            onClose = { trialBrush = null },
            onConfirm = { select(tip); trialBrush = null; isShowingBrushSheet = false })
    }
    if (isShowingArtworkCenter) {
        ArtworkCenter(
            store = store,
            canvasSize = canvasSize,
            onImport = { receive(ArtworkHandoff(it, null)) },
            onDismiss = {
                isShowingArtworkCenter = false
                isStartingNewArtwork = false
            },
            onError = { isShowingArtworkError.value = true },
            startNew = isStartingNewArtwork,
        )
    }
    pdfImport?.let { source ->
        PdfImportPanel(
            source = source,
            onClose = { pdfImport = null },
            onImport = { page ->
                store.addImported(source.artwork(page) { activity.getString(R.string.story_library_page_short_format, it) })
                pdfImport = null
            },
        )
    }
    if (isShowingArtworkError.value) {
        AlertDialog(
            onDismissRequest = { isShowingArtworkError.value = false },
            confirmButton = { TextButton(onClick = { isShowingArtworkError.value = false }) { Text(text = stringResource(R.string.close)) } },
            text = { Text(text = stringResource(R.string.artwork_operation_failed)) },
        )
    }
}

/**
 * Returns the display's physical mode size, ordered to match the current orientation. A portrait
 * 1080×2400 mode in landscape gives 2400×1080. This is the whole panel's pixel size, not the
 * window's.
 */
internal fun displayCanvasSize(
    view: View,
    configuration: Configuration,
    fallback: IntSize,
): IntSize {
    // A fallback under 2 px on either side is returned unchanged, without consulting the display.
    if (fallback.width < 2 || fallback.height < 2) return fallback
    val display = view.display
    // view.display is null while the view is detached, and then the fallback is used.
    val mode = display?.mode ?: return fallback
    // The mode reports width and height in the panel's natural orientation, so both are reduced to
    // short and long sides before orienting.
    val shortSide = minOf(mode.physicalWidth, mode.physicalHeight)
    val longSide = maxOf(mode.physicalWidth, mode.physicalHeight)
    return if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        IntSize(longSide, shortSide)
    } else {
        IntSize(shortSide, longSide)
    }
}
