/*
 * DrawComicApp builds the drawing screen. It reads the shared artwork library, keeps tool and
 * palette settings loaded from preferences, and pushes the active tool into a
 * TraceCanvasController, which drives a TraceDrawingCanvasView hosted through AndroidView. The
 * controller's callbacks write the drawing, viewport and reference opacity back to the store under
 * the current artwork's id, and an effect restores each newly current artwork into the controller.
 * Boolean and nullable state values decide which sheets, panels and dialogs are composed after the
 * canvas box, and keyboard shortcuts, HUD buttons and panels all call the same local functions.
 * displayCanvasSize gives the pixel size passed to store.prepare and to image imports.
 */
package org.melvovik.drawcomic

import android.content.res.Configuration
import android.graphics.Bitmap
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.melvovik.drawcomic.data.TraceCatalogRepository
import org.melvovik.drawcomic.drawing.FillOptions
import org.melvovik.drawcomic.drawing.LassoMenuRequest
import org.melvovik.drawcomic.drawing.TraceCanvasController
import org.melvovik.drawcomic.drawing.TraceDrawingCanvasView
import org.melvovik.drawcomic.model.AppStoreConfig
import org.melvovik.drawcomic.model.DrawingBrush
import org.melvovik.drawcomic.model.EraserBehavior
import org.melvovik.drawcomic.model.PhoneCommandDockSide
import org.melvovik.drawcomic.model.ReferenceDisplayMode
import org.melvovik.drawcomic.store.ProAccessStore
import org.melvovik.drawcomic.ui.theme.TraceDrawingTheme

/**
 * The app's host: the current artwork's canvas with its HUD, and the panels over it.
 */
@Composable
fun DrawComicApp() = TraceDrawingTheme {
    // The cast throws if the composition is hosted by any other context; the activity is needed
    // for its shortcut handler and incoming-file flow, as well as for preferences.
    val activity = LocalContext.current as MainActivity
    // No keys, so one store object serves this composition for its whole lifetime.
    val store = remember { ArtworkStore.shared(activity) }
    val library by store.library.collectAsState()
    // Null until the library has a current artwork; every panel that needs an artwork checks this
    // before composing.
    val artwork = library.current
    val view = LocalView.current
    val configuration = LocalConfiguration.current
    // Counts as a tablet from 600 dp on the shortest side, so 600 gives true and 411 gives false;
    // this picks the default and maximum brush widths.
    val large = configuration.smallestScreenWidthDp >= 600
    // Remembered without keys so the same controller survives recomposition; the AndroidView
    // factory attaches it to the canvas view.
    val controller = remember { TraceCanvasController() }
    // A factory reset counts up, and every setting below is read again from its storage.
    var resets by remember { mutableIntStateOf(0) }
    // Every change to tools is written back by the LaunchedEffect keyed on it, so a value reloaded
    // after a reset is saved again as well.
    var tools by remember(resets) { mutableStateOf(DrawingToolStateStorage.load(activity)) }
    var eraserBehavior by remember(resets) { mutableStateOf(CanvasPreferences.eraserBehavior(activity)) }
    var dockSide by remember(resets) { mutableStateOf(CanvasPreferences.dockSide(activity)) }
    var toolOrder by remember(resets) { mutableStateOf(CanvasPreferences.toolOrder(activity)) }
    var shortcutBindings by remember(resets) { mutableStateOf(ShortcutPreferences.load(activity)) }
    var paletteColors by remember(resets) { mutableStateOf(CanvasPreferences.colors(activity)) }
    var pinnedPalette by remember(resets) { mutableStateOf(CanvasPreferences.pinned(activity)) }
    var palettePosition by remember(resets) { mutableStateOf(CanvasPreferences.position(activity)) }
    // Not keyed on resets, so lasso and the panel flags below keep their values through a factory
    // reset.
    var lasso by remember { mutableStateOf(false) }
    // Only the focus flag is saveable; the other flags start over when the activity is recreated.
    var isFocused by rememberSaveable { mutableStateOf(false) }
    var isShowingSizePanel by remember { mutableStateOf(false) }
    var isShowingBrushSheet by remember { mutableStateOf(false) }
    // A non-null brush opens BrushTrialPanel for trying that tip before selecting it.
    var trialBrush by remember { mutableStateOf<DrawingBrush?>(null) }
    var isEditingPalette by remember { mutableStateOf(false) }
    // What a submitted custom colour does; null while the dialog is closed.
    var pickingColor by remember { mutableStateOf<((Int) -> Unit)?>(null) }
    var isShowingMoreTools by remember { mutableStateOf(false) }
    var isShowingKeyboard by remember { mutableStateOf(false) }
    var isShowingFactoryReset by remember { mutableStateOf(false) }
    var isFilling by remember { mutableStateOf(false) }
    // Non-null means fill is the active tool, with these options; only FillPanel's confirm sets
    // it.
    var fill by remember { mutableStateOf<FillOptions?>(null) }
    var isShowingFillPanel by remember { mutableStateOf(false) }
    var isShowingLayers by remember { mutableStateOf(false) }
    var isShowingReferenceHistory by remember { mutableStateOf(false) }
    // Set by the controller's lasso-menu callback and cleared when the menu is dismissed or an
    // action is chosen.
    var lassoMenu by remember { mutableStateOf<LassoMenuRequest?>(null) }
    // Kept as a MutableState object rather than a delegate because it is handed to
    // ArtworkErrorCollector and written through .value from coroutines.
    val isShowingArtworkError = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The artwork as it was when export began, paired with its reference bitmap, which is null
    // when it has no reference.
    var exportSource by remember { mutableStateOf<Pair<Artwork, Bitmap?>?>(null) }
    var isPreparingExport by remember { mutableStateOf(false) }
    var isShowingExportError by remember { mutableStateOf(false) }
    var isShowingPicker by remember { mutableStateOf(false) }
    var isShowingPro by remember { mutableStateOf(false) }
    // One instance per composition; the DisposableEffect below starts it and ties its disposal to
    // leaving composition.
    val proStore = remember { ProAccessStore(activity, AppStoreConfig.PRO_IN_APP_PRODUCT_ID) }
    var isShowingArtworkCenter by remember { mutableStateOf(false) }
    var isStartingNewArtwork by remember { mutableStateOf(false) }
    var pdfImport by remember { mutableStateOf<PdfImportSource?>(null) }
    // Stays IntSize.Zero until the BoxWithConstraints effect computes it from the display.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // Order sets precedence: with fill options set and lasso also on, the HUD shows Fill; eraser
    // beats lasso.
    val temporaryTool = when {
        fill != null -> TemporaryTool.Fill
        tools.activeBrush.isEraser -> TemporaryTool.Eraser
        lasso -> TemporaryTool.Lasso
        else -> null
    }
    val brush = tools.activeBrush
    // A brush without a stored width uses its default, so a fresh install on a tablet shows
    // BrushWidths.default(brush, true).
    val width = tools.widths[brush] ?: BrushWidths.default(brush, large)

    // Both fields are set so a later eraser toggle returns to this brush.
    fun select(next: DrawingBrush) {
        tools = tools.copy(activeBrush = next, lastNonEraserBrush = next)
    }
    fun toggleEraser() {
        // Leaving the eraser restores lastNonEraserBrush, which entering the eraser does not
        // overwrite.
        tools = if (brush.isEraser) tools.copy(activeBrush = tools.lastNonEraserBrush)
        else tools.copy(activeBrush = DrawingBrush.Eraser)
    }
    fun selectColor(argb: Int) {
        // Only the ink colour changes; brush and widths stay as they are.
        tools = tools.copy(inkColorArgb = argb)
    }
    // The state and the stored palette change together, so an edit is not lost when the app
    // closes.
    fun setPalette(colors: List<PaletteEntry>) {
        paletteColors = colors
        CanvasPreferences.setColors(activity, colors)
    }
    // Fill opens its options first; picking it again while it is the tool leaves it.
    fun toggleFill() {
        if (fill != null) fill = null else isShowingFillPanel = true
    }
    // The reference alternates between background and corner; without one there is nothing to show.
    fun toggleReferenceMode() {
        // With no reference the button reads "Pick trace image" and opens the picker.
        val current = artwork?.takeIf { it.reference != null } ?: return run { isShowingPicker = true }
        // Uses edited = false and refreshThumbnail = false, the same flags as viewport updates,
        // unlike drawing changes.
        store.update(current.info.id, edited = false, refreshThumbnail = false) { it.copy(referenceMode = it.referenceMode.next()) }
    }
    // Steps the current brush's width by 0.1 within its limits.
    fun step(delta: Float) {
        // Only this brush's entry in the widths map is replaced, so other brushes keep their own
        // widths; from 1.0, step(0.1f) normalizes 1.1 against the size class's maximum.
        tools = tools.copy(widths = tools.widths + (brush to BrushWidths.normalize(width + delta, BrushWidths.max(large))))
    }
    // The reference is decoded off the main thread before the export panel opens; a reference that
    // cannot be read fails the export.
    fun openExport() {
        // With no artwork there is nothing to export and no progress overlay is shown.
        val current = artwork ?: return
        // Set before launching so the progress overlay appears at once; the finally block clears
        // it on success, failure or cancellation.
        isPreparingExport = true
        scope.launch {
            try {
                val bitmap = withContext(Dispatchers.Default) { current.reference?.bitmap }
                // Assigned back on the composition's scope after withContext returns, which
                // composes ArtworkExportPanel.
                exportSource = current to bitmap
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                isShowingExportError = true
            } finally {
                isPreparingExport = false
            }
        }
    }
    // Key events reach the current state through this; actions of panels not shown here fall
    // through to normal dispatch.
    val onShortcut by rememberUpdatedState { action: ShortcutAction ->
        when (action) {
            ShortcutAction.Eraser -> toggleEraser()
            ShortcutAction.Thinner -> step(-0.1f)
            ShortcutAction.Thicker -> step(0.1f)
            ShortcutAction.Lasso -> lasso = !lasso
            ShortcutAction.Fill -> toggleFill()
            ShortcutAction.Layers -> isShowingLayers = true
            ShortcutAction.AddLayer -> controller.changeLayers { it.newLayer() }
            ShortcutAction.Reference -> toggleReferenceMode()
            ShortcutAction.Undo -> controller.undo()
            ShortcutAction.Redo -> controller.redo()
            ShortcutAction.ZoomIn -> controller.adjustZoom(1.25f)
            ShortcutAction.ZoomOut -> controller.adjustZoom(0.8f)
            ShortcutAction.Fit -> controller.adjustZoom(null)
            ShortcutAction.Focus -> isFocused = !isFocused
            ShortcutAction.Palette -> isShowingBrushSheet = true
            ShortcutAction.MoreTools -> isShowingMoreTools = true
            ShortcutAction.Settings -> isShowingFactoryReset = true
            ShortcutAction.Export -> openExport()
            ShortcutAction.Templates -> isShowingPicker = true
            ShortcutAction.Artworks -> isShowingArtworkCenter = true
            ShortcutAction.NewArtwork -> {
                isStartingNewArtwork = true
                isShowingArtworkCenter = true
            }
            else -> action.brush?.let(::select) ?: return@rememberUpdatedState false
        }
        // True tells the activity the event was handled.
        true
    }
    // Rerun when the bindings change; this runs after the recomposition that
    // KeyboardSettingsPanel's onChange triggers, and that callback has already saved the new
    // bindings, so the load reads them.
    DisposableEffect(activity, shortcutBindings) {
        val bindings = ShortcutPreferences.load(activity)
        // An unreadable chord or a chord with no bound action yields false; otherwise the result
        // of onShortcut is returned.
        activity.handleShortcut = { event ->
            ShortcutChord.read(event)?.let { ShortcutPreferences.action(it, bindings) }?.let(onShortcut) ?: false
        }
        // Its disposal runs before a new handler is installed and when the screen leaves
        // composition.
        ShortcutHandlerDisposable(activity)
    }
    // Keyed on the store, which never changes here, so save errors are collected for as long as
    // the screen is composed.
    LaunchedEffect(store) { store.saveErrors.collect(ArtworkErrorCollector(isShowingArtworkError)) }
    // A file opened or shared from outside, or picked in the artwork center, becomes a new artwork
    // (an archive or an image) or opens the PDF page picker.
    fun receive(handoff: ArtworkHandoff) = scope.launch {
        try {
            // Archives and images are added to the store at once; a PDF only sets pdfImport, which
            // opens the page picker.
            when (val imported = ArtworkImport.read(activity, handoff)) {
                is ArtworkImport.Original -> store.import(imported.uri)
                is ArtworkImport.Image -> store.importImage(imported.bytes, canvasSize, imported.name)
                is ArtworkImport.Pdf -> pdfImport = imported.source
            }
        } catch (error: CancellationException) {
            // Cancellation is passed on, not shown as an import failure.
            throw error
        } catch (_: Exception) {
            isShowingArtworkError.value = true
        }
    }
    // A handoff waits until the library is loaded, so the import does not take the place of the
    // artworks prepare() would list.
    val incoming by activity.incoming.collectAsState()
    // Keyed on both values: a file arriving before the library loads makes the first run return
    // early, and the effect runs again when artwork becomes non-null.
    LaunchedEffect(incoming, artwork != null) {
        val handoff = incoming ?: return@LaunchedEffect
        if (artwork == null) return@LaunchedEffect
        receive(handoff)
        // Cleared after the import is launched, so later reruns of this effect do not import the
        // same handoff again.
        activity.incoming.value = null
    }
    // Every pause asks the store to flush pending writes.
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) { store.flushSoon() }
    // start() runs when the screen enters composition; the returned disposable runs when it
    // leaves.
    DisposableEffect(proStore) {
        proStore.start()
        ProStoreDisposable(proStore)
    }
    // Called on every resume, including the first.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { proStore.onForeground() }
    // Runs on first composition, after every tools change and after a reset reload.
    LaunchedEffect(tools) { DrawingToolStateStorage.save(activity, tools) }
    // Called directly during composition rather than in an effect, so every recomposition pushes
    // the current brush, width, colour, eraser behaviour, lasso and fill into the controller.
    controller.applyTool(brush, width, tools.inkColorArgb, eraserBehavior, lasso, fill)
    // Each artwork that becomes current is restored once; the canvas reports its edits back.
    LaunchedEffect(artwork?.info?.id) {
        artwork ?: return@LaunchedEffect
        controller.restoreInitialDrawing(artwork.drawing)
        artwork.viewportSnapshot?.let(controller::restoreInitialViewportSnapshot)
    }
    val id = artwork?.info?.id
    // Callbacks are reinstalled when the current artwork changes, so edits are stored under the
    // artwork now shown; with no id only the lasso-menu and filling callbacks are set.
    DisposableEffect(controller, id) {
        if (id != null) {
            // Drawing changes use update's default flags, unlike the viewport change below.
            controller.onDrawingDidChange = { drawing -> store.update(id) { it.copy(drawing = drawing) } }
            controller.onViewportDidChange = { viewport ->
                store.update(id, edited = false, refreshThumbnail = false) { it.copy(viewportSnapshot = viewport) }
            }
            // Undo and redo of an opacity change report the opacity to restore.
            controller.onReferenceOpacityChanged = { opacity -> store.update(id) { it.copy(referenceOpacity = opacity) } }
        }
        // The request from the canvas opens LassoContextMenu.
        controller.onLassoMenuRequested = { lassoMenu = it }
        // Drives the centred "working" overlay while a fill runs.
        controller.onFillingChanged = { isFilling = it }
        CanvasControllerDisposable(controller)
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The box's maximum constraints in pixels, used when the display's mode cannot be read.
        val fallback = IntSize(constraints.maxWidth, constraints.maxHeight)
        // Every size change recomputes the canvas size and calls prepare again with it.
        LaunchedEffect(fallback) {
            canvasSize = displayCanvasSize(view, configuration, fallback)
            store.prepare(canvasSize)
        }
        val reference = artwork?.reference
        // The factory runs once to create the view and attach the controller; update runs on
        // recompositions that change the reference or its mode and opacity.
        AndroidView(
            factory = { TraceDrawingCanvasView(it).also(controller::attach) },
            modifier = Modifier.fillMaxSize(),
            update = {
                it.setReferenceBitmap(reference?.bitmap)
                it.setReferenceVisible(artwork?.referenceMode == ReferenceDisplayMode.Background, artwork?.referenceOpacity ?: CanvasPreferences.DefaultOpacity)
            },
        )
        val density = LocalDensity.current
        val safe = WindowInsets.safeDrawing
        val direction = LocalLayoutDirection.current
        // The four fields hold inset widths in pixels, so right and bottom are distances from
        // those edges, not coordinates.
        val safeArea = IntRect(safe.getLeft(density, direction), safe.getTop(density), safe.getRight(density, direction), safe.getBottom(density))
        if (artwork != null && reference != null && artwork.referenceMode == ReferenceDisplayMode.Corner) {
            // Moving or resizing the corner reference is kept with the artwork; a resize past either
            // threshold also switches its display mode.
            InteractiveReference(
                image = remember(reference) { reference.bitmap.asImageBitmap() },
                storedLayout = artwork.cornerReferenceLayout,
                canvasSize = fallback,
                isPad = large,
                safeLeft = safeArea.left.toFloat(),
                safeTop = safeArea.top.toFloat(),
                safeRight = safeArea.right.toFloat(),
                safeBottom = safeArea.bottom.toFloat(),
                onCommit = { layout, mode ->
                    store.update(artwork.info.id, edited = false, refreshThumbnail = false) {
                        // A null mode keeps the current display mode and stores only the layout.
                        it.copy(cornerReferenceLayout = layout, referenceMode = mode ?: it.referenceMode)
                    }
                },
            )
        }
        // With no artwork the HUD shows one layer and Background mode; onExitTool clears lasso,
        // fill and eraser together.
        OverlayControls(
            layerCount = artwork?.drawing?.layers?.size ?: 1,
            referenceMode = artwork?.referenceMode ?: ReferenceDisplayMode.Background,
            hasReference = artwork?.reference != null,
            isFocused = isFocused,
            isLassoSelected = lasso,
            onToggleFocus = { isFocused = !isFocused },
            onOpenArtworkCenter = { isShowingArtworkCenter = true },
            onOpenLayers = { isShowingLayers = true },
            phoneDockSide = dockSide,
            temporaryTool = temporaryTool,
            displayedBrush = tools.lastNonEraserBrush,
            inkColorArgb = tools.inkColorArgb,
            isShowingSizePanel = isShowingSizePanel,
            onToggleReferenceMode = ::toggleReferenceMode,
            onUndo = controller::undo,
            onRedo = controller::redo,
            onClear = controller::clear,
            onShowPicker = { isShowingPicker = true },
            onShowBrushSheet = { isShowingBrushSheet = true },
            onToggleSizePanel = { isShowingSizePanel = !isShowingSizePanel },
            onToggleEraser = ::toggleEraser,
            onToggleLasso = { lasso = !lasso },
            onExitTool = {
                lasso = false
                fill = null
                if (brush.isEraser) tools = tools.copy(activeBrush = tools.lastNonEraserBrush)
            },
            onExport = ::openExport,
            onMoreTools = { isShowingMoreTools = true },
        )
        // Composed only while a palette is pinned; closing clears both the state and the saved
        // pin.
        pinnedPalette?.let { palette ->
            val insets = WindowInsets.safeDrawing
            val density = LocalDensity.current
            val direction = LocalLayoutDirection.current
            // Each move updates the position and saves it with the palette; the custom-colour
            // button only selects the picked colour, it does not add it to the palette.
            FloatingPalette(
                palette.colors, tools.inkColorArgb, fallback,
                insets.getLeft(density, direction).toFloat(), insets.getTop(density).toFloat(),
                insets.getRight(density, direction).toFloat(), insets.getBottom(density).toFloat(),
                palettePosition,
                onMove = { palettePosition = it; CanvasPreferences.savePinned(activity, palette, it) },
                onSelect = ::selectColor,
                onCustomColor = { pickingColor = ::selectColor },
                onClose = { pinnedPalette = null; CanvasPreferences.savePinned(activity, null, null) },
            )
        }
        // Shows the current brush's width between the same ±0.1 steps the Thinner and Thicker
        // shortcuts use.
        if (isShowingSizePanel) {
            Surface(Modifier.align(Alignment.Center), shape = RoundedCornerShape(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { step(-0.1f) }, content = ComposableSingletonsDrawComicApp.sizeDecreaseIcon)
                    Text(width.toString(), Modifier.padding(horizontal = 8.dp))
                    IconButton(onClick = { step(0.1f) }, content = ComposableSingletonsDrawComicApp.sizeIncreaseIcon)
                }
            }
        }
        // The menu is closed before the action runs; request.pasteAt tells the controller where a
        // paste goes.
        lassoMenu?.let { request ->
            LassoContextMenu(
                request = request,
                viewport = fallback,
                insets = safeArea,
                onDismiss = { lassoMenu = null },
                onAction = { action ->
                    lassoMenu = null
                    controller.performLassoAction(action, request.pasteAt)
                },
            )
        }
        // Shown while the controller reports a fill in progress.
        if (isFilling) {
            Surface(Modifier.align(Alignment.Center), shape = RoundedCornerShape(16.dp), content = ComposableSingletonsDrawComicApp.fillWorkingText)
        }
        // Shown while openExport's coroutine is still running.
        if (isPreparingExport) {
            Surface(Modifier.align(Alignment.Center), shape = RoundedCornerShape(16.dp), content = ComposableSingletonsDrawComicApp.exportPreparingContent)
        }
    }
    if (isShowingBrushSheet) {
        FullScreenSheet(stringResource(R.string.sheet_brushes_title), { isShowingBrushSheet = false }) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each row's width falls back to the default the same way as the active brush's
                // width.
                DrawingBrush.drawing.forEach { tip ->
                    BrushTipPreviewRow(tip, tools.inkColorArgb, tools.widths[tip] ?: BrushWidths.default(tip, large), tip == brush,
                        onSelect = { select(tip); isShowingBrushSheet = false },
                        onTrial = { trialBrush = tip })
                }
                // Adding a colour sets pickingColor to a callback that appends it to the palette
                // and selects it; pinning saves the palette with the current position and closes
                // the sheet.
                CustomPaletteColors(paletteColors, tools.inkColorArgb,
                    onSelect = { selectColor(it); isShowingBrushSheet = false },
                    onPin = {
                        pinnedPalette = PinnedPalette("custom", paletteColors.map { it.argb })
                        CanvasPreferences.savePinned(activity, pinnedPalette, palettePosition)
                        isShowingBrushSheet = false
                    },
                    onAdd = { pickingColor = { setPalette(paletteColors + PaletteEntry(argb = it)); selectColor(it) } },
                    onEdit = { isEditingPalette = true })
            }
        }
    }
    // Confirming selects the tip and closes both the trial panel and the brush sheet.
    trialBrush?.let { tip ->
        BrushTrialPanel(tip, tools.inkColorArgb, tools.widths[tip] ?: BrushWidths.default(tip, large),
            onClose = { trialBrush = null },
            onConfirm = { select(tip); trialBrush = null; isShowingBrushSheet = false })
    }
    if (isEditingPalette) {
        // Each edit goes through setPalette, so it is stored immediately.
        CustomPaletteEditor(paletteColors, ::setPalette, onDismiss = { isEditingPalette = false })
    }
    // The dialog runs whatever callback was set when it opened, then closes; dismissing runs none.
    pickingColor?.let { submit ->
        CustomColorDialog(tools.inkColorArgb, onDismiss = { pickingColor = null }, onSubmit = { submit(it); pickingColor = null })
    }
    if (isShowingMoreTools) {
        // Fill and Lasso close the panel; Dock and EraserBehavior flip their setting, save it and
        // leave the panel open.
        MoreToolsPanel(toolOrder, dockSide, eraserBehavior, temporaryTool,
            onReorder = { toolOrder = it; CanvasPreferences.saveToolOrder(activity, it) },
            onTool = { entry ->
                when (entry) {
                    ToolEntry.Fill -> { isShowingMoreTools = false; toggleFill() }
                    ToolEntry.Lasso -> { lasso = !lasso; isShowingMoreTools = false }
                    ToolEntry.Dock -> {
                        // Flips between the two sides, so from Leading it goes to Trailing and
                        // back.
                        dockSide = if (dockSide == PhoneCommandDockSide.Leading) PhoneCommandDockSide.Trailing else PhoneCommandDockSide.Leading
                        CanvasPreferences.setDockSide(activity, dockSide)
                    }
                    ToolEntry.EraserBehavior -> {
                        // Flips between WholeStroke and Partial.
                        eraserBehavior = if (eraserBehavior == EraserBehavior.WholeStroke) EraserBehavior.Partial else EraserBehavior.WholeStroke
                        CanvasPreferences.setEraserBehavior(activity, eraserBehavior)
                    }
                    ToolEntry.Keyboard -> isShowingKeyboard = true
                }
            },
            onSettings = { isShowingFactoryReset = true },
            onClose = { isShowingMoreTools = false })
    }
    if (isShowingKeyboard) {
        // Each change updates the state and saves at once; the shortcut effect then reloads the
        // saved bindings.
        KeyboardSettingsPanel(shortcutBindings, onChange = { shortcutBindings = it; ShortcutPreferences.save(activity, it) }, onClose = { isShowingKeyboard = false })
    }
    // Confirming resets CanvasPreferences and bumps resets, which reloads every value keyed on it;
    // tools and shortcuts are read again from their own storage, which this does not reset.
    if (isShowingFactoryReset) {
        AlertDialog(
            onDismissRequest = { isShowingFactoryReset = false },
            confirmButton = {
                TextButton(onClick = {
                    CanvasPreferences.reset(activity)
                    resets++
                    isShowingFactoryReset = false
                    isShowingMoreTools = false
                }, content = ComposableSingletonsDrawComicApp.factoryResetActionText)
            },
            dismissButton = { TextButton(onClick = { isShowingFactoryReset = false }, content = ComposableSingletonsDrawComicApp.factoryResetCancelText) },
            title = ComposableSingletonsDrawComicApp.factoryResetTitle,
            text = ComposableSingletonsDrawComicApp.factoryResetMessage,
        )
    }
    // Destructured into the artwork as it was when export began and its reference bitmap.
    exportSource?.let { (exported, bitmap) ->
        // The QR code's link is the loaded configuration's; the server may give none.
        val website = remember { TraceCatalogRepository(activity).loadCachedCatalog().topLevelConfiguration.appInstallUrl }
        // The link is read once each time the panel opens, from the cached catalog, not fetched.
        ArtworkExportPanel(exported, bitmap, website, onClose = { exportSource = null })
    }
    if (isShowingExportError) {
        // Shown when the reference could not be read for export.
        AlertDialog(
            onDismissRequest = { isShowingExportError = false },
            confirmButton = { TextButton(onClick = { isShowingExportError = false }, content = ComposableSingletonsDrawComicApp.exportErrorCloseText) },
            title = ComposableSingletonsDrawComicApp.exportErrorTitle,
            text = ComposableSingletonsDrawComicApp.exportErrorMessage,
        )
    }
    // Both callbacks close the picker first; with no current artwork they change nothing, and a
    // success replaces the reference through store.changeReference.
    if (isShowingPicker) {
        TracePickerSheet(
            selectedTemplateId = artwork?.template?.id,
            isProUnlocked = proStore.isProUnlocked,
            onTemplateSelected = { template, configuration, bitmap ->
                isShowingPicker = false
                if (id != null) scope.launch {
                    // A template whose image can't be had leaves the reference as it is.
                    runCatching { selectTemplateArtwork(bitmap, activity, template, configuration) }
                        .onSuccess { store.changeReference(id, it, template) }
                        .onFailure { isShowingArtworkError.value = true }
                }
            },
            onLocked = { isShowingPro = true },
            onDismiss = { isShowingPicker = false },
            onImageSelected = { uri ->
                isShowingPicker = false
                if (id != null) scope.launch {
                    // An image that can't be read leaves the reference as it is.
                    runCatching { importArtworkReference(activity, uri) }
                        .onSuccess { store.changeReference(id, it) }
                        .onFailure { isShowingArtworkError.value = true }
                }
            },
        )
    }
    // Buying is enabled only while Pro is locked and no purchase is running; until the price loads
    // the loading text is shown in its place.
    if (isShowingPro) {
        AlertDialog(
            onDismissRequest = { isShowingPro = false },
            title = { Text(stringResource(R.string.iap_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.go_pro_to_unlock_all_content_and_features))
                    Text(stringResource(R.string.iap_price) + ": " + (proStore.displayPrice ?: stringResource(R.string.iap_loading)))
                    Text(stringResource(if (proStore.isProUnlocked) R.string.iap_unlocked else R.string.iap_status_not_purchased))
                    proStore.message?.let { Text(it) }
                }
            },
            confirmButton = {
                TextButton(onClick = { proStore.purchase(activity) }, enabled = !proStore.isProUnlocked && !proStore.isPurchasing) {
                    Text(stringResource(R.string.iap_buy_now))
                }
            },
            dismissButton = { TextButton(onClick = { proStore.restorePurchases(activity) }, content = ComposableSingletonsDrawComicApp.restorePurchasesText) },
        )
    }
    // The saved fill options are read once each time the panel opens; confirming saves them, takes
    // the panel's colour as ink and makes fill the active tool.
    if (isShowingFillPanel && artwork != null) {
        FillPanel(
            drawing = artwork.drawing,
            initial = remember { CanvasPreferences.fill(activity) },
            initialColor = tools.inkColorArgb,
            hasReference = artwork.reference != null,
            onClose = { isShowingFillPanel = false },
            onConfirm = { options, color ->
                CanvasPreferences.saveFill(activity, options)
                tools = tools.copy(inkColorArgb = color)
                fill = options
                isShowingFillPanel = false
            },
        )
    }
    // Layer changes and layer-opacity commits go through the controller; reference opacity is
    // written to the store live while the slider moves, and the commit records an undo step from
    // the value before to the store's value.
    if (isShowingLayers && artwork != null) {
        ArtworkLayersPanel(
            artwork = artwork,
            reference = artwork.reference?.bitmap,
            onClose = { isShowingLayers = false },
            onChange = controller::changeLayers,
            onLayerOpacityCommit = controller::recordLayerAdjustment,
            onReferenceOpacity = { opacity -> store.update(artwork.info.id) { it.copy(referenceOpacity = opacity) } },
            // A release can come in the frame of the slider's last change (an accessibility
            // adjustment always does), before the panel sees the new opacity; the store has it.
            onReferenceOpacityCommit = { before, _ -> controller.recordReferenceOpacity(before, store.library.value.current?.referenceOpacity ?: before) },
            onHistory = { isShowingReferenceHistory = true },
            onGallery = { isShowingPicker = true },
        )
    }
    // Picking an entry closes the panel and changes the reference in a coroutine; clearing empties
    // the history map.
    if (isShowingReferenceHistory && artwork != null) {
        ReferenceHistoryPanel(
            history = artwork.referenceHistory,
            onClose = { isShowingReferenceHistory = false },
            onSelect = { picked ->
                isShowingReferenceHistory = false
                scope.launch { store.changeReference(artwork.info.id, picked) }
            },
            onClear = { store.update(artwork.info.id) { it.copy(referenceHistory = emptyMap()) } },
        )
    }
    // Dismissing also clears isStartingNewArtwork, so a later plain open does not start a new
    // artwork.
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
    // Importing a page adds the artwork built from it, with its title taken from the page format
    // string, and closes the panel.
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
    // Shared by save errors, import failures, template and image picks, and the artwork center.
    if (isShowingArtworkError.value) {
        AlertDialog(
            onDismissRequest = { isShowingArtworkError.value = false },
            confirmButton = { TextButton(onClick = { isShowingArtworkError.value = false }, content = ComposableSingletonsDrawComicApp.artworkErrorCloseText) },
            text = ComposableSingletonsDrawComicApp.artworkErrorText,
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
    // Read on each call, so a move to another display is picked up the next time the size is
    // computed.
    val display = view.display
    // view.display is null while the view is detached, and then the fallback is used.
    val mode = display?.mode ?: return fallback
    // The mode reports width and height in the panel's natural orientation, so both are reduced to
    // short and long sides before orienting.
    val shortSide = minOf(mode.physicalWidth, mode.physicalHeight)
    // For a 2400×1080 mode the short side is 1080 and the long side 2400, whatever the panel's
    // natural orientation.
    val longSide = maxOf(mode.physicalWidth, mode.physicalHeight)
    // Any orientation other than landscape, including undefined, gets the portrait order, short
    // side first.
    return if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        IntSize(longSide, shortSide)
    } else {
        IntSize(shortSide, longSide)
    }
}
