/*
 * Renders and edits the ink of a layered drawing's active layer: it handles pen, eraser,
 * flood-fill and lasso input, and two-finger zoom and pan, over an optional reference bitmap.
 * Touches are mapped from screen to document coordinates through centerX, centerY and
 * absoluteScale, then routed to the stroke, fill, lasso or transform handlers. Each committed
 * change builds a new immutable DrawingDocumentSnapshot in `drawing`, pushes a before/after Edit
 * for undo and redo, and reports it through onDrawingChanged. The active layer's ink is cached in
 * a scaled offscreen bitmap that is rebuilt in full or inside a dirty rectangle, and a second
 * bitmap buffers the stroke being drawn. Other layers come from the backdrop drawn below and
 * above. `strokes` holds mutable runtime copies of drawing.strokes in the same order, and every
 * edit path updates both together.
 */
package org.melvovik.drawcomic.drawing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.RectF
import android.os.Build
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.melvovik.drawcomic.PdfPageLayers
import org.melvovik.drawcomic.R
import org.melvovik.drawcomic.model.DrawingBrush
import org.melvovik.drawcomic.model.EraserBehavior

class TraceDrawingCanvasView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

  /**
   * Drawn under the ink only while showReferenceBackground is true; setReferenceBitmap compares it
   * by identity, not content.
   */
  private var referenceBitmap: Bitmap? = null
  private var showReferenceBackground = false
  /**
   * Fraction from 0 to 1 that becomes the paint alpha in drawReferenceBitmap, so 0.22 gives alpha
   * 56.
   */
  private var referenceOpacity = 0.22f
  private var activeBrush = DrawingBrush.Pencil
  private var lineWidth = 6f
  private var inkColorArgb = AndroidColor.BLACK
  /**
   * With WholeStroke, an eraser gesture removes every stroke it touches when the gesture is
   * committed, instead of being stored as an eraser stroke.
   */
  private var eraserBehavior = EraserBehavior.WholeStroke
  private var lassoEnabled = false
  /**
   * When set, a touch-down records fillStart instead of drawing, and a tap that stays within touch
   * slop starts a flood fill.
   */
  private var fillOptions: FillOptions? = null
  /**
   * Document point of the fill-mode touch-down; it is reset to null on every up, cancel and
   * second-pointer event.
   */
  private var fillStart: StrokePoint? = null
  /**
   * Outline points of a new lasso in document coordinates; null when no new lasso is being drawn.
   */
  private var lassoDraft: MutableList<StrokePoint>? = null
  private var selectedPath: Path? = null
  /**
   * Four corners of the padded selection bounds, used to test whether a touch starts a drag and to
   * place the lasso menu; it is emptied during space insertion.
   */
  private var selectionOutline: List<StrokePoint> = emptyList()
  /**
   * Runtime stroke objects from `strokes`, matched by identity, so they stay valid only while
   * those same objects remain in the list.
   */
  private var selectedStrokes: Set<RuntimeStroke> = emptySet()
  /**
   * Copies of the selected ink with later erasers baked in as masks; they are drawn translated by
   * selectionOffset while the originals are left out of the cache.
   */
  private var movingStrokes: List<RuntimeStroke> = emptyList()
  private var selectionDragStart: StrokePoint? = null
  /**
   * Whether the pointer has moved beyond touch slop, measured in screen pixels, since the lasso
   * gesture began; this separates a tap from a drag.
   */
  private var lassoTravelled = false
  /**
   * Drag translation in document units; in space mode x stays 0 and y is held between 0 and the
   * guide's maxOffset.
   */
  private val selectionOffset = PointF()
  /**
   * Shared paint whose colour, style and dash effect drawSelection changes temporarily and then
   * returns to this blue stroke.
   */
  private val selectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    color = 0xFF007AFF.toInt()
  }
  private var spaceGuide: SpaceGuide? = null

  private val strokeRenderer = CanvasStrokeRenderer()
  /**
   * Cache of the committed ink of the active layer; its canvas is pre-scaled so that document
   * coordinates can be drawn straight onto it.
   */
  private var strokeLayerBitmap: Bitmap? = null
  private var strokeLayerCanvas: Canvas? = null
  /**
   * Buffer for the stroke in progress, with the same size and scale as the ink cache, so
   * commitStrokeToLayer can copy it across directly.
   */
  private var currentStrokeBitmap: Bitmap? = null
  private var currentStrokeCanvas: Canvas? = null
  /**
   * True once the buffer holds pixels of the current stroke; while false, drawCachedStrokeLayers
   * composites no buffer.
   */
  private var currentStrokeLayerDirty = false
  /**
   * Number of brush dabs already painted into the buffer, so each increment paints only dabs added
   * since the last one.
   */
  private var currentBrushDabCount = 0
  /**
   * Together with invalidatedInk: dirty with null bounds asks for a full rebuild, and dirty with
   * bounds asks for a rebuild clipped to those bounds.
   */
  private var strokeLayerDirty = true
  private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    isFilterBitmap = true
    isDither = true
  }
  private val layerBitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    isFilterBitmap = true
    isDither = true
  }
  private val referenceRect = RectF()
  private val documentRect = RectF()

  /**
   * Zero until a size is set; most entry points bail out while either dimension is at or below 0
   * or 1.
   */
  private var documentWidth = 0f
  private var documentHeight = 0f
  /**
   * Scale at which the whole document fits the view; absoluteScale is kept between fitScale and
   * eight times fitScale.
   */
  private var fitScale = 1f
  private var absoluteScale = 1f
  /**
   * Document point shown at the centre of the view.
   */
  private var centerX = 0f
  private var centerY = 0f

  private var isTransforming = false
  /**
   * Set once a second finger lands, so that the finger left on the glass cannot start a stroke; it
   * is cleared only on ACTION_UP or ACTION_CANCEL.
   */
  private var ignoreSinglePointerUntilAllUp = false
  private var hasTransformReference = false
  private var lastTransformFocusX = 0f
  private var lastTransformFocusY = 0f
  private var lastTransformSpan = 0f
  /**
   * Measured in screen pixels, so document distances are multiplied by absoluteScale before they
   * are compared with it.
   */
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  /**
   * Held until both the view and the document have a size greater than one.
   */
  private var pendingViewportSnapshot: CanvasViewportSnapshot? = null
  /**
   * Last snapshot sent, so an unchanged viewport is not reported twice.
   */
  private var lastViewportSnapshot: CanvasViewportSnapshot? = null

  /**
   * Kept in document draw order; selectedInk relies on this order, because only eraser strokes
   * later in the list mask an earlier stroke.
   */
  private val strokes = mutableListOf<RuntimeStroke>()
  private var currentStroke: RuntimeStroke? = null
  private var wholeEraseGesture = false
  /**
   * Strokes the current whole-stroke eraser gesture has touched; rebuilds hide them until the
   * gesture is committed or abandoned.
   */
  private val wholeEraseHits = mutableSetOf<RuntimeStroke>()

  /**
   * Current document; asynchronous work compares it by identity to find out whether the document
   * changed while the work ran.
   */
  private var drawing = DrawingDocumentSnapshot(emptyList())
  /**
   * Limits the locked-layer toast to one per touch-down.
   */
  private var reportedBlockedLayer = false
  private var invalidatedInk: InkBounds? = null
  /**
   * Newest edit sits at the end of each deque; undo moves edits to redo and redo moves them back.
   */
  private val undoEdits = ArrayDeque<Edit>()
  private val redoEdits = ArrayDeque<Edit>()
  private var activeWarmup: Job? = null
  /**
   * Non-null while a warmup is pending; during that time the cache bitmap is blank but marked
   * clean.
   */
  private var activeWarmupBase: List<StrokeSnapshot>? = null
  /**
   * Runs on the main thread; the SupervisorJob keeps one failing child from cancelling the others,
   * and detaching cancels only the children.
   */
  private val worker = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private var fillJob: Job? = null
  private var lassoJob: Job? = null

  /**
   * Draws the other layers below and above the active one, and asks for a redraw whenever its
   * content changes.
   */
  private val backdrop = CanvasBackdrop(worker) { postInvalidateOnAnimation() }

  init {
    setBackgroundColor(AndroidColor.TRANSPARENT)
    // Stops the system dark theme from automatically darkening this view's drawing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setForceDarkAllowed(false)
    isFocusable = true
    isFocusableInTouchMode = true
  }

  var onDrawingChanged: ((DrawingDocumentSnapshot) -> Unit)? = null
  var onViewportChanged: ((CanvasViewportSnapshot) -> Unit)? = null
  internal var onFillingChanged: ((Boolean) -> Unit)? = null
  internal var onReferenceOpacityChanged: ((Float) -> Unit)? = null
  internal var onLassoMenuRequested: ((LassoMenuRequest?) -> Unit)? = null

  /**
   * Skips the redraw when the same bitmap instance is passed again.
   */
  fun setReferenceBitmap(bitmap: Bitmap?) {
    if (referenceBitmap === bitmap) return
    referenceBitmap = bitmap
    postInvalidateOnAnimation()
  }

  fun setReferenceVisible(isVisible: Boolean, opacity: Float) {
    if (showReferenceBackground == isVisible && referenceOpacity == opacity) return
    showReferenceBackground = isVisible
    referenceOpacity = opacity
    postInvalidateOnAnimation()
  }

  /**
   * Turning the lasso off drops any selection; a stroke already in progress keeps the brush it
   * started with.
   */
  fun setActiveTool(
      brush: DrawingBrush,
      lineWidth: Float,
      colorArgb: Int,
      eraserBehavior: EraserBehavior = EraserBehavior.WholeStroke,
      lassoEnabled: Boolean = false,
  ) {
    if (this.lassoEnabled && !lassoEnabled) clearSelection()
    activeBrush = brush
    this.lineWidth = lineWidth
    inkColorArgb = colorArgb
    this.eraserBehavior = eraserBehavior
    this.lassoEnabled = lassoEnabled
  }

  /**
   * Cancels a running fill; beginFill also checks that fillOptions still equals the options it
   * started with before applying its result.
   */
  internal fun setFillOptions(options: FillOptions?) {
    if (fillOptions == options) return
    fillJob?.cancel()
    fillOptions = options
  }

  /**
   * When the document has no usable size, the current size is copied into it, and setDocumentSize
   * and the viewport reset are skipped.
   */
  fun restoreDrawing(document: DrawingDocumentSnapshot) {
    cancelCurrentStroke()
    clearSelection()
    drawing = if (document.width > 1 && document.height > 1) {
      document
    } else {
      document.copy(width = documentWidth.toInt(), height = documentHeight.toInt())
    }
    if (document.width > 1 && document.height > 1) {
      setDocumentSize(document.width, document.height)
      updateFitScale(1f)
      applyPendingViewportSnapshotIfPossible()
    }
    undoEdits.clear()
    redoEdits.clear()
    // For a single editable layer, undo history is built that removes the restored strokes one at
    // a time, newest first, up to 32. With 5 strokes this gives the edits 0→1, 1→2 up to 4→5.
    if (document.layers.size == 1 && document.activeLayer.isEditable) {
      var rebuilt = drawing.withStrokes(document.strokes.toPersistentList())
      repeat(minOf(32, document.strokes.size)) {
        // Each step drops the last stroke, and addFirst keeps the oldest step at the front of the
        // deque.
        val before = rebuilt.withStrokes(rebuilt.strokes.toPersistentList().removeAt(rebuilt.strokes.lastIndex))
        undoEdits.addFirst(Edit(before, rebuilt))
        rebuilt = before
      }
    }
    // Rebuilds the runtime strokes and the cache from the new document.
    loadActiveInk()
    refreshBackdrop()
    clearCurrentStrokeLayer()
    postInvalidateOnAnimation()
  }

  fun restoreViewportSnapshot(snapshot: CanvasViewportSnapshot) {
    pendingViewportSnapshot = snapshot
    applyPendingViewportSnapshotIfPossible()
  }

  /**
   * A null factor resets to the fitted scale, centred. Otherwise the scale is multiplied and
   * clamped: with fitScale 0.5, absoluteScale 3.5 and factor 2, the result 7 is clamped to 4.
   */
  internal fun adjustZoom(factor: Float?) {
    if (documentWidth <= 1f || documentHeight <= 1f) return
    if (factor == null) {
      absoluteScale = fitScale
      centerX = documentWidth / 2f
      centerY = documentHeight / 2f
    } else {
      absoluteScale = (absoluteScale * factor).coerceIn(fitScale, fitScale * 8f)
    }
    clampViewport()
    emitViewportSnapshotIfNeeded()
    refreshBackdrop()
    postInvalidateOnAnimation()
  }

  /**
   * Goes through replaceStrokes, so clearing the layer can be undone; it does nothing on a locked
   * or empty layer.
   */
  fun clear() {
    cancelCurrentStroke()
    clearSelection()
    if (!allowEditing() || strokes.isEmpty()) return
    replaceStrokes(emptyList())
  }

  /**
   * A stroke still being drawn is committed first, so it becomes the newest edit and is the one
   * undone.
   */
  fun undo() {
    finishCurrentStrokeIfNeeded(commitPendingStroke = true)
    val edit = undoEdits.removeLastOrNull() ?: return
    clearSelection()
    applyDocument(edit.before, replaceInk = true)
    // Edits that only carry opacities restore the reference opacity through the callback.
    edit.opacityBefore?.let { onReferenceOpacityChanged?.invoke(it) }
    redoEdits.addLast(edit)
  }

  fun redo() {
    val edit = redoEdits.removeLastOrNull() ?: return
    clearSelection()
    applyDocument(edit.after, replaceInk = true)
    edit.opacityAfter?.let { onReferenceOpacityChanged?.invoke(it) }
    undoEdits.addLast(edit)
  }

  internal fun drawingSnapshot(): DrawingDocumentSnapshot = currentDrawingSnapshot()

  /**
   * Does nothing when the change returns an equal document. It cancels any fill, whose source
   * snapshot would no longer match.
   */
  internal fun changeLayers(undoable: Boolean, change: (DrawingDocumentSnapshot) -> DrawingDocumentSnapshot) {
    finishCurrentStrokeIfNeeded(commitPendingStroke = true)
    val after = change(drawing)
    if (after === drawing || after == drawing) return
    clearSelection()
    fillJob?.cancel()
    if (undoable) record(Edit(drawing, after))
    applyDocument(after, replaceInk = true)
  }

  /**
   * Records a change that was already applied to `drawing` elsewhere, from the given earlier state
   * to the current one.
   */
  internal fun recordLayerAdjustment(before: DrawingDocumentSnapshot) {
    if (before != drawing) record(Edit(before, drawing))
  }

  /**
   * Records an edit with the same document on both sides, so undo and redo only report the
   * opacity.
   */
  internal fun changeReferenceOpacity(before: Float, after: Float) {
    if (before == after) return
    record(Edit(drawing, drawing, before, after))
  }

  /**
   * Composites white paper, the optional reference bitmap, the layers below, the cached active
   * layer at its opacity, and the layers above. It returns null while the document is smaller than
   * 2 pixels.
   */
  fun exportBitmap(
      backgroundBitmap: Bitmap?,
      includeBackground: Boolean,
      backgroundOpacity: Float,
  ): Bitmap? {
    val width = documentWidth.toInt().coerceAtLeast(1)
    val height = documentHeight.toInt().coerceAtLeast(1)
    if (width <= 1 || height <= 1) return null

    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap).apply { drawColor(AndroidColor.WHITE) }
    if (includeBackground) {
      backgroundBitmap?.let { source -> drawReferenceBitmap(canvas, source, backgroundOpacity, documentRect) }
    }
    val painter = ArtworkPainter(drawing)
    val activeIndex = drawing.layers.indexOfFirst { it.id == drawing.activeLayerId }
    painter.drawLayers(canvas, drawing.layers.take(activeIndex))
    if (drawing.activeLayer.visible) {
      // Applies the layer opacity to the whole layer at once; 0.5 gives alpha 128.
      val restore = canvas.saveLayerAlpha(0f, 0f, documentWidth, documentHeight, (drawing.activeLayer.opacity * 255).roundToInt())
      drawCachedStrokeLayers(canvas)
      canvas.restoreToCount(restore)
    }
    painter.drawLayers(canvas, drawing.layers.drop(activeIndex + 1))
    return bitmap
  }

  /**
   * Keeps the zoom relative to the fitted scale across resizes. The first sizing uses the view
   * size as the document size, and the lasso menu is dismissed because its anchor is in screen
   * coordinates.
   */
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    if (w <= 1 || h <= 1) return
    onLassoMenuRequested?.invoke(null)
    val zoomRatio = absoluteScale / fitScale
    if (documentWidth <= 0f || documentHeight <= 0f) setDocumentSize(w, h)
    updateFitScale(zoomRatio)
    ensureStrokeLayers()
    applyPendingViewportSnapshotIfPossible()
    refreshBackdrop()
    emitViewportSnapshotIfNeeded(force = true)
  }

  /**
   * Draw order: document transform, clip to the page, white paper, reference, backdrop below,
   * active ink, backdrop above, then selection marks.
   */
  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (documentWidth <= 0f || documentHeight <= 0f) return

    canvas.save()
    applyDocumentTransform(canvas)
    canvas.clipRect(documentRect)
    canvas.drawColor(AndroidColor.WHITE)

    if (showReferenceBackground) {
      referenceBitmap?.let { bitmap -> drawReferenceBitmap(canvas, bitmap, referenceOpacity, documentRect) }
    }

    val visible = visibleBounds()
    backdrop.draw(canvas, above = false, clip = visible)
    val activeLayer = drawing.activeLayer
    if (activeLayer.visible && activeLayer.opacity > 0f) {
      // Layer opacity below one, a live eraser, or moving strokes with eraser masks get an
      // isolated layer bounded to the visible area; otherwise the cache is drawn straight onto the
      // canvas.
      val needsLayerCompositing = activeLayer.opacity < 1f ||
          currentStroke?.brush?.isEraser == true ||
          movingStrokes.any { it.eraserMasks.isNotEmpty() }
      val layerSave = if (needsLayerCompositing) {
        canvas.saveLayerAlpha(visible.left, visible.top, visible.right, visible.bottom, (activeLayer.opacity * 255).roundToInt())
      } else null
      drawCachedStrokeLayers(canvas)
      if (layerSave != null) canvas.restoreToCount(layerSave)
    }
    backdrop.draw(canvas, above = true, clip = visible)
    drawSelection(canvas)

    canvas.restore()
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (documentWidth <= 0f || documentHeight <= 0f) return false

    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // Stops an enclosing parent from taking over the gesture.
        parent?.requestDisallowInterceptTouchEvent(true)
        requestFocus()
        reportedBlockedLayer = false
        if (!ignoreSinglePointerUntilAllUp && allowEditing()) {
          // Fill mode records the start point, lasso mode starts a lasso, and otherwise a stroke
          // begins with unbatched input for lower latency.
          if (fillOptions != null) fillStart = lassoPoint(event)
          else if (lassoEnabled) beginLasso(event) else {
            requestUnbufferedDispatch(event)
            beginStroke(event)
          }
        }
      }
      MotionEvent.ACTION_MOVE -> {
        when {
          // Two or more pointers, or a transform already running, always go to the transform;
          // single-pointer moves are ignored after a transform until all fingers lift.
          event.pointerCount >= 2 || isTransforming -> handleTransformGesture(event)
          !ignoreSinglePointerUntilAllUp -> if (lassoEnabled) updateLasso(event) else appendStrokePoints(event)
        }
      }
      // A second finger discards the stroke, lasso or pending fill without recording anything, and
      // starts zoom and pan.
      MotionEvent.ACTION_POINTER_DOWN -> {
        if (event.pointerCount >= 2) {
          parent?.requestDisallowInterceptTouchEvent(true)
          cancelCurrentStroke()
          cancelLassoGesture()
          fillStart = null
          beginTransformGesture(event)
        }
      }
      MotionEvent.ACTION_POINTER_UP -> {
        // pointerCount still includes the lifting pointer. When 3 fingers drop to 2, the reference
        // is reset without that pointer so the focus does not jump; below 2 the transform ends.
        if (event.pointerCount - 1 >= 2) {
          resetTransformReference(event, excludedIndex = event.actionIndex)
        } else {
          isTransforming = false
          hasTransformReference = false
          lastTransformSpan = 0f
        }
      }
      // In fill mode a fill starts only if the pointer moved no more than touch slop in screen
      // pixels; 3 document units at scale 2 is 6 px, which is within a slop of 8.
      MotionEvent.ACTION_UP -> {
        if (!isTransforming && !ignoreSinglePointerUntilAllUp) {
          fillOptions?.let { options ->
            val start = fillStart
            val finish = lassoPoint(event)
            if (start != null && hypot((finish.x - start.x).toDouble(), (finish.y - start.y).toDouble()).toFloat() * absoluteScale <= touchSlop) {
              beginFill(finish, options)
            }
          } ?: if (lassoEnabled) {
            updateLasso(event)
            finishLasso()
          } else {
            appendStrokePoints(event)
            finishCurrentStrokeIfNeeded(commitPendingStroke = true)
          }
        }
        // After a transform, the viewport is reported and the backdrop refreshed once, at the end,
        // rather than on every move.
        if (ignoreSinglePointerUntilAllUp) {
          emitViewportSnapshotIfNeeded()
          refreshBackdrop()
        }
        fillStart = null
        isTransforming = false
        ignoreSinglePointerUntilAllUp = false
        hasTransformReference = false
        lastTransformSpan = 0f
      }
      // The stroke is dropped without being committed.
      MotionEvent.ACTION_CANCEL -> {
        cancelCurrentStroke()
        cancelLassoGesture()
        fillStart = null
        isTransforming = false
        ignoreSinglePointerUntilAllUp = false
        hasTransformReference = false
        lastTransformSpan = 0f
        postInvalidateOnAnimation()
      }
    }
    return true
  }

  /**
   * Shows the toast at most once until the next touch-down resets reportedBlockedLayer.
   */
  private fun allowEditing(): Boolean {
    if (drawing.activeLayer.isEditable) return true
    if (!reportedBlockedLayer) {
      Toast.makeText(context, R.string.layer_choose_editable, Toast.LENGTH_SHORT).show()
      reportedBlockedLayer = true
    }
    return false
  }

  /**
   * Ignores taps while a fill runs. State is captured before launching, and the result is kept
   * only if the document is the same instance and the fill options are unchanged. It is then added
   * as a GelPen stroke with no points that carries the fill.
   */
  private fun beginFill(point: StrokePoint, options: FillOptions) {
    if (fillJob?.isActive == true) return
    val source = drawing
    val background = referenceBitmap.takeIf { showReferenceBackground }
    val opacity = referenceOpacity
    val color = inkColorArgb
    fillJob = worker.launch {
      onFillingChanged?.invoke(true)
      try {
        val fill = withContext(Dispatchers.Default) { fillArea(source, point, options, background, opacity) }
        if (fill != null && drawing === source && fillOptions == options) {
          appendCommitted(RuntimeStroke.fromSnapshot(StrokeSnapshot(DrawingBrush.GelPen, 1f, color, emptyList(), fill = fill)))
        }
      } catch (cause: CancellationException) {
        // Cancellation is rethrown so the job ends normally; any other failure shows a toast.
        throw cause
      } catch (_: Exception) {
        Toast.makeText(context, R.string.fill_failed, Toast.LENGTH_SHORT).show()
      } finally {
        onFillingChanged?.invoke(false)
      }
    }
  }

  /**
   * Starts a new stroke in document coordinates with the current tool; Pencil and Eraser each get
   * their own rendering version, and all other brushes share the natural version.
   */
  private fun beginStroke(event: MotionEvent) {
    wholeEraseGesture = activeBrush.isEraser && eraserBehavior == EraserBehavior.WholeStroke
    ensureStrokeLayers()
    clearCurrentStrokeLayer()
    val stroke = RuntimeStroke(
        brush = activeBrush,
        lineWidth = lineWidth,
        colorArgb = inkColorArgb,
        renderingVersion = when (activeBrush) {
          DrawingBrush.Pencil -> PRECISION_GRAPHITE_VERSION
          DrawingBrush.Eraser -> FILLED_ERASER_TAP_VERSION
          else -> PRECISION_NATURAL_VERSION
        },
    )
    stroke.addPoint(
        screenToDocument(
            event.x,
            event.y,
            event.pressure,
            event.eventTime,
            event.orientation,
            event.getAxisValue(MotionEvent.AXIS_TILT),
            event.size,
        ),
    )
    // Brushes with dab geometry paint their first dab into the buffer at once.
    if (stroke.brushGeometry != null) {
      renderCurrentStrokeIncrement(stroke, fromPointIndex = 0)
    }
    if (wholeEraseGesture) updateWholeEraseHits(stroke, fromPointIndex = 0)
    currentStroke = stroke
    postInvalidateOnAnimation()
  }

  /**
   * Adds batched historical samples before the current one for smoother lines. Erase hits are
   * tested from the point before the new ones, so the joining segment is included: with 10 points
   * before and 3 added, points 9 to 12 are tested.
   */
  private fun appendStrokePoints(event: MotionEvent) {
    val stroke = currentStroke ?: return
    val pointCountBefore = stroke.points.size
    for (index in 0 until event.historySize) {
      stroke.addPoint(screenToDocument(
          event.getHistoricalX(index),
          event.getHistoricalY(index),
          event.getHistoricalPressure(index),
          event.getHistoricalEventTime(index),
          event.getHistoricalOrientation(index),
          event.getHistoricalAxisValue(MotionEvent.AXIS_TILT, index),
          event.getHistoricalSize(index),
      ))
    }
    stroke.addPoint(screenToDocument(
        event.x,
        event.y,
        event.pressure,
        event.eventTime,
        event.orientation,
        event.getAxisValue(MotionEvent.AXIS_TILT),
        event.size,
    ))
    renderCurrentStrokeIncrement(stroke, fromPointIndex = pointCountBefore)
    if (wholeEraseGesture) {
      updateWholeEraseHits(
          stroke,
          fromPointIndex = (pointCountBefore - 1).coerceAtLeast(0),
      )
    }
    postInvalidateOnAnimation()
  }

  /**
   * Inverse of screenX and screenY. With view width 1000, centerX 400 and scale 2, screen x 700
   * maps to 400 + 200/2 = 500. Non-finite sensor values are replaced and each value is clamped to
   * a fixed range.
   */
  private fun screenToDocument(
      screenX: Float,
      screenY: Float,
      pressure: Float,
      eventTimeMillis: Long,
      orientation: Float,
      tilt: Float,
      contactSize: Float,
  ): StrokePoint {
    val x = centerX + (screenX - width / 2f) / absoluteScale
    val y = centerY + (screenY - height / 2f) / absoluteScale
    return StrokePoint(
        x = x,
        y = y,
        pressure = pressure.finiteOrElse(1f).coerceIn(0.05f, 2.5f),
        eventTimeMillis = eventTimeMillis,
        orientation = orientation.finiteOrElse(0f)
            .coerceIn(-(Math.PI.toFloat()), Math.PI.toFloat()),
        tilt = tilt.finiteOrElse(0f)
            .coerceIn(0f, (Math.PI / 2).toFloat()),
        contactSize = contactSize.finiteOrElse(0f).coerceIn(0f, 1f),
    )
  }

  private fun Float.finiteOrElse(fallback: Float): Float = if (isFinite()) this else fallback

  /**
   * Finishes and renders the live stroke, then commits or drops it according to the flag and the
   * eraser mode.
   */
  private fun finishCurrentStrokeIfNeeded(commitPendingStroke: Boolean) {
    val stroke = currentStroke ?: return
    stroke.finish()
    if (stroke.brushGeometry != null) {
      // Passing the point count adds no new points, but buffered brushes still paint any dabs that
      // finish() produced.
      renderCurrentStrokeIncrement(stroke, fromPointIndex = stroke.points.size)
    }
    currentStroke = null
    val erased = if (wholeEraseGesture) {
      wholeEraseHits.takeIf { it.isNotEmpty() }?.let { hits -> strokes.filterNot(hits::contains) }
    } else null
    when {
      // The cache is rebuilt while the hits are still excluded, so it already shows the erasure,
      // and replaceStrokes can skip its own rebuild.
      wholeEraseGesture && commitPendingStroke && erased != null -> {
        rebuildStrokeLayerIfNeeded()
        wholeEraseHits.clear()
        wholeEraseGesture = false
        replaceStrokes(erased, rebuild = false)
      }
      // An uncommitted or empty whole-stroke erase invalidates the hit bounds, so the next rebuild
      // draws those strokes again.
      wholeEraseGesture -> clearWholeEraseGesture()
      else -> if (commitPendingStroke) appendCommitted(stroke)
    }
    clearCurrentStrokeLayer()
    postInvalidateOnAnimation()
  }

  private fun cancelCurrentStroke() {
    currentStroke = null
    clearWholeEraseGesture()
    clearCurrentStrokeLayer()
    postInvalidateOnAnimation()
  }

  private fun clearWholeEraseGesture() {
    wholeEraseHits.forEach { invalidateInk(it.hitBounds) }
    wholeEraseHits.clear()
    wholeEraseGesture = false
  }

  /**
   * A bounding box around the new eraser points pre-filters the targets, then an exact test runs.
   * Strokes touch when the paths come within the sum of the half widths: a rendered width of 6 and
   * an eraser of 20 give 13. Eraser strokes are never hit.
   */
  private fun updateWholeEraseHits(eraser: RuntimeStroke, fromPointIndex: Int) {
    val points = eraser.points.subList(fromPointIndex, eraser.points.size)
    val halfEraser = eraser.lineWidth / 2f
    val eraserBounds = InkBounds(
        left = points.minOf { it.x } - halfEraser,
        top = points.minOf { it.y } - halfEraser,
        right = points.maxOf { it.x } + halfEraser,
        bottom = points.maxOf { it.y } + halfEraser,
    )
    strokes.forEach { target ->
      if (!target.brush.isEraser && target !in wholeEraseHits && target.hitBounds.intersects(eraserBounds)) {
        // Fills are tested against their area; other strokes by path distance.
        val touched = target.fill?.let { fillTouches(it, points, halfEraser) }
            ?: pathsTouch(target.points, points, (strokeRenderer.strokeWidth(target) + eraser.lineWidth) / 2f)
        if (touched) {
          wholeEraseHits += target
          invalidateInk(target.hitBounds)
        }
      }
    }
  }

  /**
   * A new edit clears redo, and history keeps only the 64 newest edits.
   */
  private fun record(edit: Edit) {
    redoEdits.clear()
    undoEdits.addLast(edit)
    if (undoEdits.size > EditHistoryDepth) undoEdits.removeFirst()
  }

  /**
   * Draws into the cache before adding to `strokes`; a dirty rebuild inside commitStrokeToLayer
   * would otherwise draw the stroke once in the rebuild and again on commit.
   */
  private fun appendCommitted(stroke: RuntimeStroke) {
    val before = drawing
    commitStrokeToLayer(stroke)
    strokes += stroke
    drawing = drawing.withStrokes(drawing.strokes.toPersistentList().add(stroke.seal()))
    record(Edit(before, drawing))
    drawingDidChange()
  }

  /**
   * rebuild=false means the caller has already invalidated exactly the changed bounds.
   * replaceInk=false keeps the runtime objects, so selectedStrokes stay valid.
   */
  private fun replaceStrokes(replacement: List<RuntimeStroke>, rebuild: Boolean = true) {
    val before = drawing
    val after = drawing.withStrokes(replacement.map { it.seal() }.toPersistentList())
    record(Edit(before, after))
    strokes.clear()
    strokes.addAll(replacement)
    stopActiveWarmup()
    if (rebuild) invalidateAllInk()
    applyDocument(after, replaceInk = false)
  }

  /**
   * Reloads ink only when the active layer, the identity of the strokes list, or the layer's pdf
   * changed.
   */
  private fun applyDocument(next: DrawingDocumentSnapshot, replaceInk: Boolean) {
    val previous = drawing
    drawing = next
    if (replaceInk && (
            previous.activeLayerId != next.activeLayerId ||
                previous.strokes !== next.strokes ||
                previous.activeLayer.pdf !== next.activeLayer.pdf
            )
    ) {
      loadActiveInk()
    }
    refreshBackdrop()
    drawingDidChange()
  }

  private fun drawingDidChange() {
    notifyDrawingChanged()
    postInvalidateOnAnimation()
  }

  /**
   * Uses position only, with neutral pressure and orientation, for lasso and fill taps.
   */
  private fun lassoPoint(event: MotionEvent): StrokePoint = screenToDocument(
      screenX = event.x,
      screenY = event.y,
      pressure = 1f,
      eventTimeMillis = event.eventTime,
      orientation = 0f,
      tilt = 0f,
      contactSize = 0f,
  )

  /**
   * A touch within 24 dp on screen of the space guide grabs it (with density 3 and scale 2, that
   * is 36 document units). A touch inside the selection outline starts a drag; anything else
   * starts a new lasso.
   */
  private fun beginLasso(event: MotionEvent) {
    val point = lassoPoint(event)
    val space = spaceGuide
    when {
      space != null && abs(point.y - space.y) * absoluteScale <= 24f.dp() -> {
        selectionDragStart = point
      }
      space == null && selectedStrokes.isNotEmpty() && selectionOutline.containsPoint(point) -> {
        selectionDragStart = point
      }
      else -> {
        clearSelection()
        lassoDraft = mutableListOf(point)
      }
    }
    onLassoMenuRequested?.invoke(null)
    postInvalidateOnAnimation()
  }

  /**
   * A drag waits until touch slop is passed (in space mode only vertical distance counts). It then
   * copies the selected ink with baked masks into movingStrokes and invalidates the originals so
   * the cache hides them.
   */
  private fun updateLasso(event: MotionEvent) {
    val point = lassoPoint(event)
    selectionDragStart?.let { start ->
      val dx = point.x - start.x
      val dy = point.y - start.y
      val space = spaceGuide
      if (!lassoTravelled) {
        val moved = if (space == null) hypot(dx.toDouble(), dy.toDouble()).toFloat() else abs(dy)
        if (moved * absoluteScale <= touchSlop) return
        lassoTravelled = true
        movingStrokes = selectedInk().map(RuntimeStroke::fromSnapshot)
        selectedStrokes.forEach { invalidateInk(it.hitBounds) }
      }
      if (space == null) selectionOffset.set(dx, dy) else {
        // Space mode moves content only downward, and no further than maxOffset, so the content
        // stays on the page.
        selectionOffset.set(0f, dy.coerceIn(0f, space.maxOffset))
      }
    } ?: lassoDraft?.let { draft ->
      if (hypot((point.x - draft.first().x).toDouble(), (point.y - draft.first().y).toDouble()).toFloat() * absoluteScale > touchSlop) {
        lassoTravelled = true
      }
      draft.add(point)
    }
    postInvalidateOnAnimation()
  }

  /**
   * Drops, commits or turns into a menu request whatever the lasso gesture produced.
   */
  private fun finishLasso() {
    if (selectionDragStart != null) {
      // No offset means a tap; a tap on an existing selection, outside space mode, opens the lasso
      // menu.
      if (selectionOffset.x == 0f && selectionOffset.y == 0f) {
        val tappedNewSelection = !lassoTravelled && spaceGuide == null
        cancelLassoGesture()
        if (tappedNewSelection) onLassoMenuRequested?.invoke(LassoMenuRequest(selectionAnchor()))
        return
      }
      val dx = selectionOffset.x
      val dy = selectionOffset.y
      // Shifted copies replace the selected originals at the end of the list.
      val moved = movingStrokes.map { RuntimeStroke.fromSnapshot(it.toSnapshot().shifted(dx, dy)) }
      val replacement = strokes.filterNot(selectedStrokes::contains)
      if (spaceGuide != null) {
        // In space mode clearSelection empties the selection before cancelLassoGesture runs, so
        // the moved bounds are invalidated here.
        moved.forEach { invalidateInk(it.hitBounds) }
        clearSelection()
      } else {
        // cancelLassoGesture runs after the selection points at the moved copies, so their bounds
        // are the ones it invalidates.
        selectedStrokes = moved.toSet()
        updateSelectionPath(selectedStrokes)
        cancelLassoGesture()
      }
      replaceStrokes(replacement + moved, rebuild = false)
      return
    }

    val draft = lassoDraft
    // A lasso needs at least 3 points to enclose an area. An untravelled tap with a clipboard
    // offers paste at the tap point, with a zero-size screen rectangle as anchor.
    if (lassoTravelled && draft != null && draft.size >= 3) {
      resolveLasso(draft.toList())
    } else if (!lassoTravelled && clipboard != null) {
      draft?.lastOrNull()?.let { point ->
        val x = screenX(point.x)
        val y = screenY(point.y)
        onLassoMenuRequested?.invoke(LassoMenuRequest(RectF(x, y, x, y), point))
      }
    }
    cancelLassoGesture()
  }

  /**
   * Selects non-eraser strokes that the outline intersects.
   */
  private fun resolveLasso(outline: List<StrokePoint>) {
    val before = drawing.strokes
    val hitRegion = LassoHitRegion(outline)

    // Applies the result only while the lasso is still active and the ink is unchanged.
    fun show(result: Set<RuntimeStroke>) {
      if (lassoEnabled && drawing.strokes === before && result.isNotEmpty()) {
        selectedStrokes = result
        updateSelectionPath(result)
        postInvalidateOnAnimation()
      }
    }

    // At 160 or more strokes or outline points, the test runs off the main thread on a copy of the
    // list.
    if (strokes.size >= LassoBackgroundStrokeThreshold || outline.size >= LassoBackgroundStrokeThreshold) {
      val ink = strokes.toList()
      lassoJob = worker.launch {
        val result = withContext(Dispatchers.Default) {
          ink.filter { !it.brush.isEraser && hitRegion.intersects(it.toSnapshot()) }.toSet()
        }
        show(result)
      }
    } else {
      val result = strokes.filter { !it.brush.isEraser && hitRegion.intersects(it.toSnapshot()) }.toSet()
      show(result)
    }
  }

  /**
   * Ignored while space insertion runs. Paste centres the clip on the anchor point.
   */
  internal fun performLassoAction(action: LassoAction, pasteAt: StrokePoint? = null) {
    if (!lassoEnabled || spaceGuide != null) return
    if (action == LassoAction.Paste) {
      val clip = clipboard ?: return
      val anchor = pasteAt ?: return
      insertClip(clip, anchor.x - clip.bounds.centerX(), anchor.y - clip.bounds.centerY())
      return
    }
    if (selectedStrokes.isEmpty()) return
    when (action) {
      LassoAction.Cut, LassoAction.Copy -> {
        // The clipboard lives in the companion object, so every instance of this view shares it.
        clipboard = copySelection()
        if (action == LassoAction.Cut) deleteSelection()
      }
      LassoAction.Delete -> deleteSelection()
      LassoAction.Duplicate -> {
        val source = copySelection()
        // Offsets a duplicate by 18 dp on screen, converted to document units, and flips the
        // direction on an axis where it would pass the right or bottom edge; density 2 at scale 1
        // gives 36 units.
        val offset = 18f.dp() / absoluteScale
        val dx = if (source.bounds.right + offset <= documentWidth) offset else -offset
        val dy = if (source.bounds.bottom + offset <= documentHeight) offset else -offset
        insertClip(source, dx, dy)
      }
      LassoAction.InsertSpaceAbove -> beginSpaceInsertion()
      LassoAction.Paste -> Unit
    }
  }

  /**
   * Invalidates the selected bounds before removal so the partial rebuild clears them.
   */
  private fun deleteSelection() {
    val replacement = strokes.filterNot(selectedStrokes::contains)
    selectedStrokes.forEach { invalidateInk(it.hitBounds) }
    clearSelection()
    replaceStrokes(replacement, rebuild = false)
  }

  private fun copySelection(): LassoClip = LassoClip(selectedInk(), inkBounds(selectedStrokes))

  /**
   * Copies the selected strokes in list order and bakes in, as masks, every eraser drawn later
   * that touches a stroke, so copies look as they did on the page.
   */
  private fun selectedInk(): List<StrokeSnapshot> {
    val eraserIndexes = strokes.withIndex().filter { (_, stroke) -> stroke.brush.isEraser }.map { (index, stroke) -> index to stroke }
    return strokes.mapIndexedNotNull { index, stroke ->
      if (stroke !in selectedStrokes) return@mapIndexedNotNull null
      val snapshot = stroke.toSnapshot()
      val masks = eraserIndexes.mapNotNull { (eraserIndex, eraser) ->
        if (eraserIndex > index && stroke.hitBounds.intersects(eraser.hitBounds)) {
          val intersects = stroke.fill?.let { fillTouches(it, eraser.points, eraser.lineWidth / 2f) }
              ?: pathsTouch(stroke.points, eraser.points, (strokeRenderer.strokeWidth(stroke) + eraser.lineWidth) / 2f)
          if (intersects) StrokeMask(eraser.lineWidth, eraser.points.toList(), eraser.renderingVersion) else null
        } else null
      }
      snapshot.copy(eraserMasks = snapshot.eraserMasks + masks)
    }
  }

  /**
   * Clamps the translation so the clip stays on the page, then makes the inserted strokes the new
   * selection.
   */
  private fun insertClip(clip: LassoClip, requestedX: Float, requestedY: Float) {
    val bounds = clip.bounds
    val dx = bounds.left.fitTranslation(requestedX, bounds.right, documentWidth)
    val dy = bounds.top.fitTranslation(requestedY, bounds.bottom, documentHeight)
    val inserted = clip.strokes.map { RuntimeStroke.fromSnapshot(it.shifted(dx, dy)) }
    selectedStrokes = inserted.toSet()
    updateSelectionPath(selectedStrokes)
    inserted.forEach { invalidateInk(it.hitBounds) }
    replaceStrokes(strokes + inserted, rebuild = false)
  }

  /**
   * Receiver is the clip's start edge, so the allowed shift is from -start to limit - end. With
   * start 100, end 300 and limit 250, a request of 20 becomes -50. When the clip is wider than the
   * page the range is empty and the midpoint centres it: start 0, end 400 and limit 300 give -50.
   */
  private fun Float.fitTranslation(requested: Float, end: Float, limit: Float): Float {
    val minimum = -this
    val maximum = limit - end
    return if (minimum <= maximum) requested.coerceIn(minimum, maximum) else (minimum + maximum) / 2f
  }

  /**
   * Takes the selection plus every non-eraser stroke whose highest point is at or below the
   * selection's top edge. maxOffset is the room left under the lowest of them.
   */
  private fun beginSpaceInsertion() {
    val threshold = inkBounds(selectedStrokes).top.coerceIn(0f, documentHeight)
    val affected = strokes.filter { stroke ->
      !stroke.brush.isEraser &&
          stroke.points.isNotEmpty() &&
          (stroke in selectedStrokes || stroke.points.minOf(StrokePoint::y) >= threshold)
    }
    selectedStrokes = affected.toSet()
    selectionOutline = emptyList()
    spaceGuide = SpaceGuide(
        y = threshold,
        maxOffset = (documentHeight - inkBounds(selectedStrokes).bottom).coerceAtLeast(0f),
    )
    postInvalidateOnAnimation()
  }

  /**
   * Unions fill bounds and point extents padded by half the rendered width. RectF.union adopts the
   * first non-empty rectangle, so empty input yields (0,0,0,0).
   */
  private fun inkBounds(ink: Iterable<RuntimeStroke>): RectF = RectF().apply {
    ink.forEach { stroke ->
      stroke.fill?.bounds?.let { union(it.left, it.top, it.right, it.bottom) }
      if (stroke.points.isEmpty()) return@forEach
      val radius = strokeRenderer.strokeWidth(stroke) / 2f
      union(
          stroke.points.minOf(StrokePoint::x) - radius,
          stroke.points.minOf(StrokePoint::y) - radius,
          stroke.points.maxOf(StrokePoint::x) + radius,
          stroke.points.maxOf(StrokePoint::y) + radius,
      )
    }
  }

  /**
   * Screen rectangle of the outline, used to place the lasso menu; the outline must not be empty.
   */
  private fun selectionAnchor(): RectF = RectF(
      screenX(selectionOutline.minOf(StrokePoint::x)),
      screenY(selectionOutline.minOf(StrokePoint::y)),
      screenX(selectionOutline.maxOf(StrokePoint::x)),
      screenY(selectionOutline.maxOf(StrokePoint::y)),
  )

  /**
   * Screen x of a document x; screenY does the same vertically.
   */
  private fun screenX(x: Float): Float = width / 2f + (x - centerX) * absoluteScale

  private fun screenY(y: Float): Float = height / 2f + (y - centerY) * absoluteScale

  private fun Float.dp(): Float = this * resources.displayMetrics.density

  /**
   * When a drag was under way, the selected bounds are invalidated, because rebuilds skip selected
   * strokes only while movingStrokes is non-empty.
   */
  private fun cancelLassoGesture() {
    if (movingStrokes.isNotEmpty()) selectedStrokes.forEach { invalidateInk(it.hitBounds) }
    lassoDraft = null
    selectionDragStart = null
    lassoTravelled = false
    selectionOffset.set(0f, 0f)
    movingStrokes = emptyList()
    postInvalidateOnAnimation()
  }

  /**
   * Also cancels a pending background lasso and dismisses the menu.
   */
  private fun clearSelection() {
    lassoJob?.cancel()
    selectedPath = null
    selectionOutline = emptyList()
    selectedStrokes = emptySet()
    spaceGuide = null
    onLassoMenuRequested?.invoke(null)
    cancelLassoGesture()
  }

  /**
   * Padding of 4 dp on screen is divided by the scale at build time. More than 48 strokes get one
   * rounded rectangle; fills and single points get their own rounded rectangles; other strokes get
   * their path widened by 8 dp on screen.
   */
  private fun updateSelectionPath(selected: Set<RuntimeStroke>) {
    val bounds = inkBounds(selected).apply { inset(-4f.dp() / absoluteScale, -4f.dp() / absoluteScale) }
    selectionOutline = listOf(
        StrokePoint(bounds.left, bounds.top),
        StrokePoint(bounds.right, bounds.top),
        StrokePoint(bounds.right, bounds.bottom),
        StrokePoint(bounds.left, bounds.bottom),
    )
    selectedPath = Path().apply {
      if (selected.size > BoundsOnlySelectionStrokeLimit) {
        val radius = 4f.dp() / absoluteScale
        addRoundRect(bounds, radius, radius, Path.Direction.CW)
        return@apply
      }
      selected.forEach { stroke ->
        if (stroke.fill != null || stroke.points.size <= 1) {
          val radius = 4f.dp() / absoluteScale
          val strokeBounds = inkBounds(listOf(stroke)).apply { inset(-radius, -radius) }
          addRoundRect(strokeBounds, radius, radius, Path.Direction.CW)
          return@forEach
        }
        val outline = Path()
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
          style = Paint.Style.STROKE
          strokeJoin = Paint.Join.ROUND
          strokeCap = Paint.Cap.ROUND
          strokeWidth = strokeRenderer.strokeWidth(stroke) + 2 * (4f.dp() / absoluteScale)
        }.getFillPath(stroke.path, outline)
        addPath(outline)
      }
    }
  }

  /**
   * Sizes divided by absoluteScale keep the marks a constant size on screen.
   */
  private fun drawSelection(canvas: Canvas) {
    spaceGuide?.let { guide ->
      val y = guide.y + selectionOffset.y
      val lineWidth = 2f.dp() / absoluteScale
      val circleRadius = 8f.dp() / absoluteScale
      selectionPaint.strokeWidth = lineWidth
      selectionPaint.pathEffect = null
      canvas.drawLine(0f, y, documentWidth, y, selectionPaint)
      // The handle follows the view centre but is held inside the page edges.
      val circleX = centerX.coerceIn(circleRadius, maxOf(circleRadius, documentWidth - circleRadius))
      selectionPaint.style = Paint.Style.FILL
      canvas.drawCircle(circleX, y, circleRadius, selectionPaint)
      selectionPaint.style = Paint.Style.STROKE
      return
    }

    val activeDraft = lassoDraft
    val path = selectedPath
    // A finished selection is drawn as a white line under a grey dash whose phase cycles every 600
    // ms. At scale 1, dash 6 and gap 4, 300 ms gives phase 5; a redraw is scheduled every 42 ms
    // while the view is shown.
    if (activeDraft == null && path != null) {
      val dash = 6f / absoluteScale
      val gap = 4f / absoluteScale
      val phase = (SystemClock.uptimeMillis() % 600L) / 600f * (dash + gap)
      canvas.save()
      canvas.translate(selectionOffset.x, selectionOffset.y)
      selectionPaint.strokeWidth = 1.5f.dp() / absoluteScale
      selectionPaint.pathEffect = null
      selectionPaint.color = AndroidColor.WHITE
      canvas.drawPath(path, selectionPaint)
      selectionPaint.color = 0xFF606060.toInt()
      selectionPaint.pathEffect = DashPathEffect(floatArrayOf(dash, gap), phase)
      canvas.drawPath(path, selectionPaint)
      selectionPaint.color = 0xFF007AFF.toInt()
      canvas.restore()
      if (isShown) postInvalidateDelayed(SelectionDashAnimationFrameMillis)
      return
    }

    // Otherwise draws the lasso draft as an open polyline, or the outline closed.
    val points = activeDraft ?: selectionOutline
    if (points.size >= 2) {
      val drawnPath = Path().apply {
        moveTo(points.first().x + selectionOffset.x, points.first().y + selectionOffset.y)
        points.drop(1).forEach { lineTo(it.x + selectionOffset.x, it.y + selectionOffset.y) }
        if (activeDraft == null) close()
      }
      selectionPaint.strokeWidth = 2f / absoluteScale
      selectionPaint.pathEffect = DashPathEffect(
          floatArrayOf(6f / absoluteScale, 4f / absoluteScale), 0f,
      )
      canvas.drawPath(drawnPath, selectionPaint)
    }
  }

  /**
   * Interrupts backdrop detail work and blocks single-pointer input until every finger lifts.
   */
  private fun beginTransformGesture(event: MotionEvent) {
    isTransforming = true
    backdrop.interruptDetail()
    ignoreSinglePointerUntilAllUp = true
    resetTransformReference(event, excludedIndex = -1)
  }

  /**
   * Zooms around the focus so the document point under it stays fixed, then pans by how far the
   * focus moved. With width 1000, centerX 500 and focus 700, going from scale 1 to 2 anchors 700
   * and gives centerX 700 - 200/2 = 600.
   */
  private fun handleTransformGesture(event: MotionEvent) {
    if (event.pointerCount < 2) return

    val currentFocusX = calculateFocusX(event)
    val currentFocusY = calculateFocusY(event)
    val currentSpan = calculateAverageSpan(event, currentFocusX, currentFocusY)

    if (!isTransforming) {
      beginTransformGesture(event)
      return
    }

    val beforeScale = absoluteScale
    if (lastTransformSpan > 0f && currentSpan > 0f) {
      val targetScale = (beforeScale * (currentSpan / lastTransformSpan)).coerceIn(fitScale, fitScale * 8f)
      if (abs(targetScale - beforeScale) >= 0.0001f) {
        val anchoredDocumentX = centerX + (currentFocusX - width / 2f) / beforeScale
        val anchoredDocumentY = centerY + (currentFocusY - height / 2f) / beforeScale
        absoluteScale = targetScale
        centerX = anchoredDocumentX - (currentFocusX - width / 2f) / absoluteScale
        centerY = anchoredDocumentY - (currentFocusY - height / 2f) / absoluteScale
      }
    }

    // A focus shift of 10 px at scale 2 moves the centre by 5 document units the opposite way.
    if (hasTransformReference) {
      centerX -= (currentFocusX - lastTransformFocusX) / absoluteScale
      centerY -= (currentFocusY - lastTransformFocusY) / absoluteScale
    }

    clampViewport()

    lastTransformFocusX = currentFocusX
    lastTransformFocusY = currentFocusY
    lastTransformSpan = currentSpan
    postInvalidateOnAnimation()
  }

  /**
   * Also writes the size into `drawing` and re-centres the view.
   */
  private fun setDocumentSize(width: Int, height: Int) {
    documentWidth = width.toFloat()
    documentHeight = height.toFloat()
    drawing = drawing.copy(width = width, height = height)
    documentRect.set(0f, 0f, documentWidth, documentHeight)
    centerX = documentWidth / 2f
    centerY = documentHeight / 2f
  }

  /**
   * A 1080×1920 view over a 2000×3000 document gives min(0.54, 0.64) = 0.54. The zoom ratio is
   * clamped to between 1 and 8.
   */
  private fun updateFitScale(zoomRatio: Float) {
    val viewWidth = width.toFloat().coerceAtLeast(1f)
    val viewHeight = height.toFloat().coerceAtLeast(1f)
    val widthScale = viewWidth / documentWidth.coerceAtLeast(1f)
    val heightScale = viewHeight / documentHeight.coerceAtLeast(1f)
    fitScale = min(widthScale, heightScale).coerceAtLeast(0.01f)
    absoluteScale = fitScale * zoomRatio.coerceIn(1f, 8f)
    clampViewport()
  }

  /**
   * Ratios are clamped to 0..1 before they are scaled to document units.
   */
  private fun applyPendingViewportSnapshotIfPossible() {
    val snapshot = pendingViewportSnapshot ?: return
    if (width <= 1 || height <= 1 || documentWidth <= 1f || documentHeight <= 1f) return
    pendingViewportSnapshot = null
    absoluteScale = (fitScale * snapshot.zoomScaleRatio.toFloat()).coerceIn(fitScale, fitScale * 8f)
    centerX = snapshot.centerXRatio.toFloat().coerceIn(0f, 1f) * documentWidth
    centerY = snapshot.centerYRatio.toFloat().coerceIn(0f, 1f) * documentHeight
    clampViewport()
    refreshBackdrop()
    postInvalidateOnAnimation()
  }

  /**
   * On an axis where the scaled page fits in the view, the page is centred. Otherwise the view is
   * kept inside the page: a 2000-unit width, a 1000 px view and scale 1 give a centre between 500
   * and 1500.
   */
  private fun clampViewport() {
    if (documentWidth <= 0f || documentHeight <= 0f || absoluteScale <= 0f) return
    val screenHalfWidth = width / (absoluteScale * 2f)
    val screenHalfHeight = height / (absoluteScale * 2f)
    val minCenterX = min(documentWidth / 2f, screenHalfWidth)
    val maxCenterX = documentWidth - minCenterX
    val minCenterY = min(documentHeight / 2f, screenHalfHeight)
    val maxCenterY = documentHeight - minCenterY

    centerX = if (documentWidth * absoluteScale <= width) documentWidth / 2f else centerX.coerceIn(minCenterX, maxCenterX)
    centerY = if (documentHeight * absoluteScale <= height) documentHeight / 2f else centerY.coerceIn(minCenterY, maxCenterY)
  }

  /**
   * Same mapping as screenX and screenY, applied to the canvas.
   */
  private fun applyDocumentTransform(canvas: Canvas) {
    canvas.translate(width / 2f, height / 2f)
    canvas.scale(absoluteScale, absoluteScale)
    canvas.translate(-centerX, -centerY)
  }

  /**
   * Caps the longest bitmap side at 3072 px: a 4096×3072 document gives scale 0.75 and 3072×2304.
   * Reallocating the cache invalidates all ink, and reallocating the buffer resets its stroke
   * state. Returns whether both bitmaps exist.
   */
  private fun ensureStrokeLayers(): Boolean {
    if (documentWidth <= 1f || documentHeight <= 1f) return false
    val scale = min(
        1f,
        OffscreenBitmapLimitPixels / max(documentWidth, documentHeight),
    )
    val layerWidth = (documentWidth * scale).roundToInt().coerceAtLeast(1)
    val layerHeight = (documentHeight * scale).roundToInt().coerceAtLeast(1)

    var ready = false
    if (strokeLayerBitmap == null || strokeLayerBitmap!!.width != layerWidth || strokeLayerBitmap!!.height != layerHeight) {
      strokeLayerBitmap?.recycle()
      strokeLayerBitmap = Bitmap.createBitmap(layerWidth, layerHeight, Bitmap.Config.ARGB_8888)
      strokeLayerCanvas = Canvas(strokeLayerBitmap!!).apply { scale(scale, scale) }
      invalidateAllInk()
      ready = true
    }
    if (currentStrokeBitmap == null || currentStrokeBitmap!!.width != layerWidth || currentStrokeBitmap!!.height != layerHeight) {
      currentStrokeBitmap?.recycle()
      currentStrokeBitmap = Bitmap.createBitmap(layerWidth, layerHeight, Bitmap.Config.ARGB_8888)
      currentStrokeCanvas = Canvas(currentStrokeBitmap!!).apply { scale(scale, scale) }
      currentStrokeLayerDirty = false
      currentBrushDabCount = 0
      ready = true
    }
    return ready || strokeLayerBitmap != null && currentStrokeBitmap != null
  }

  /**
   * View rectangle in document units, clipped to the page.
   */
  private fun visibleBounds(): InkBounds {
    val halfWidth = width / (absoluteScale * 2f)
    val halfHeight = height / (absoluteScale * 2f)
    return InkBounds(
        left = max(0f, centerX - halfWidth),
        top = max(0f, centerY - halfHeight),
        right = min(documentWidth, centerX + halfWidth),
        bottom = min(documentHeight, centerY + halfHeight),
    )
  }

  /**
   * Gives the backdrop the visible area plus a 64-unit margin, clipped to the page.
   */
  private fun refreshBackdrop() {
    if (width <= 1 || height <= 1 || documentWidth <= 1f || documentHeight <= 1f) return
    val visible = visibleBounds()
    val retained = InkBounds(
        left = max(0f, visible.left - 64f),
        top = max(0f, visible.top - 64f),
        right = min(documentWidth, visible.right + 64f),
        bottom = min(documentHeight, visible.bottom + 64f),
    )
    backdrop.update(drawing, retained, absoluteScale)
  }

  private fun stopActiveWarmup() {
    activeWarmup?.cancel()
    // A running warmup left the layer erased and marked clean, so stopping it asks a full rebuild.
    if (activeWarmupBase != null) invalidateAllInk()
    activeWarmupBase = null
  }

  private fun invalidateAllInk() {
    invalidatedInk = null
    strokeLayerDirty = true
  }

  /**
   * Does nothing when a full rebuild is already pending. During warmup the cache is blank, so any
   * partial invalidation becomes a full one.
   */
  private fun invalidateInk(bounds: InkBounds) {
    if (strokeLayerDirty && invalidatedInk == null) return
    if (activeWarmupBase != null) {
      invalidateAllInk()
      return
    }
    val current = invalidatedInk
    invalidatedInk = current?.let {
      InkBounds(
          min(it.left, bounds.left), min(it.top, bounds.top),
          max(it.right, bounds.right), max(it.bottom, bounds.bottom),
      )
    } ?: bounds
    strokeLayerDirty = true
  }

  /**
   * Small layers without a pdf are only marked dirty and rebuilt on the next draw. Larger ones are
   * rendered in the background while the cache stays blank and marked clean, which avoids a
   * synchronous rebuild in the meantime.
   */
  private fun loadActiveInk() {
    stopActiveWarmup()
    strokes.clear()
    drawing.strokes.forEach { strokes += RuntimeStroke.fromSnapshot(it) }
    invalidateAllInk()
    if ((strokes.size < InkWarmupThreshold && drawing.activeLayer.pdf == null) || !ensureStrokeLayers()) return

    val base = drawing
    val bitmap = strokeLayerBitmap ?: return
    val width = bitmap.width
    val height = bitmap.height
    activeWarmupBase = base.strokes
    strokeLayerDirty = false
    bitmap.eraseColor(AndroidColor.TRANSPARENT)
    activeWarmup = worker.launch {
      try {
        val warmed = withContext(Dispatchers.Default) {
          Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { image ->
            val canvas = Canvas(image)
            // Maps document units to bitmap pixels at the same scale as ensureStrokeLayers.
            canvas.scale(width.toFloat() / base.width, height.toFloat() / base.height)
            val pageRect = RectF(0f, 0f, base.width.toFloat(), base.height.toFloat())
            base.activeLayer.pdf?.let { pdf ->
              PdfPageLayers.preview(pdf)?.let { page -> canvas.drawBitmap(page, null, pageRect, null) }
            }
            val renderer = CanvasStrokeRenderer()
            base.strokes.forEach {
              renderer.draw(canvas, RuntimeStroke.fromSnapshot(it), base.width.toFloat(), base.height.toFloat(), 0)
            }
          }
        }
        // Throws the image away if the strokes were replaced or the layer changed while it
        // rendered.
        if (activeWarmupBase !== base.strokes || drawing.activeLayerId != base.activeLayerId) {
          warmed.recycle()
          return@launch
        }
        activeWarmupBase = null
        val canvas = Canvas(warmed).apply { scale(width.toFloat() / base.width, height.toFloat() / base.height) }
        // Strokes committed during the warmup went only into the old blank cache; they follow
        // base.strokes in `strokes`, so they are drawn here.
        for (index in base.strokes.size until strokes.size) renderStrokeToLayer(canvas, strokes[index])
        strokeLayerBitmap = warmed
        strokeLayerCanvas = canvas
        postInvalidateOnAnimation()
      } catch (cause: CancellationException) {
        throw cause
      } catch (_: Exception) {
        // A failed warmup falls back to a synchronous full rebuild.
        activeWarmupBase = null
        invalidateAllInk()
        postInvalidateOnAnimation()
      }
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    refreshBackdrop()
  }

  /**
   * Cancels only the child jobs, so the scope still works if the view is attached again.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    stopActiveWarmup()
    backdrop.discard()
    worker.coroutineContext.cancelChildren()
  }

  private fun clearCurrentStrokeLayer() {
    currentStrokeBitmap?.eraseColor(AndroidColor.TRANSPARENT)
    currentStrokeLayerDirty = false
    currentBrushDabCount = 0
  }

  /**
   * Clears the whole cache or only the dirty rectangle, then redraws the pdf preview and every
   * stroke in list order that meets it. Strokes hidden by a whole-stroke erase, and selected
   * strokes during a drag, are skipped.
   */
  private fun rebuildStrokeLayerIfNeeded() {
    if (!strokeLayerDirty || !ensureStrokeLayers()) return
    stopActiveWarmup()
    val canvas = strokeLayerCanvas ?: return
    val dirtyBounds = invalidatedInk
    val restore = canvas.save()
    if (dirtyBounds == null) {
      strokeLayerBitmap?.eraseColor(AndroidColor.TRANSPARENT)
    } else {
      canvas.clipRect(dirtyBounds.left, dirtyBounds.top, dirtyBounds.right, dirtyBounds.bottom)
      canvas.drawColor(AndroidColor.TRANSPARENT, PorterDuff.Mode.CLEAR)
    }
    drawing.activeLayer.pdf?.let { pdf ->
      PdfPageLayers.preview(pdf)?.let { page ->
        canvas.drawBitmap(page, null, documentRect, layerBitmapPaint)
      }
    }
    strokes.forEach { stroke ->
      if ((dirtyBounds == null || stroke.hitBounds.intersects(dirtyBounds)) &&
          stroke !in wholeEraseHits && (movingStrokes.isEmpty() || stroke !in selectedStrokes)
      ) {
        renderStrokeToLayer(canvas, stroke)
      }
    }
    canvas.restoreToCount(restore)
    invalidatedInk = null
    strokeLayerDirty = false
  }

  /**
   * Draws the cache, any dragged strokes at their offset, and then the live stroke.
   */
  private fun drawCachedStrokeLayers(canvas: Canvas) {
    if (!ensureStrokeLayers()) return
    rebuildStrokeLayerIfNeeded()
    strokeLayerBitmap?.let { bitmap ->
      canvas.drawBitmap(bitmap, null, documentRect, layerBitmapPaint)
    }
    if (movingStrokes.isNotEmpty()) {
      canvas.save()
      canvas.translate(selectionOffset.x, selectionOffset.y)
      movingStrokes.forEach { renderStrokeToLayer(canvas, it) }
      canvas.restore()
    }

    val activeStroke = currentStroke ?: return
    if (activeStroke.brushGeometry == null &&
        (activeStroke.brush == DrawingBrush.GelPen || activeStroke.brush.isEraser && !wholeEraseGesture)
    ) {
      // These live strokes are drawn as vectors instead of from the stroke buffer.
      strokeRenderer.drawVectorStroke(canvas, activeStroke)
      return
    }
    // With an opacity paint, the buffer and the preview tail go through one saveLayer, so the
    // opacity applies to the whole stroke at once.
    if (currentStrokeLayerDirty) {
      val opacityLayer = strokeRenderer.strokeOpacityPaint(activeStroke)?.let { paint ->
        canvas.saveLayer(documentRect, paint)
      }
      currentStrokeBitmap?.let { canvas.drawBitmap(it, null, documentRect, layerBitmapPaint) }
      activeStroke.brushGeometry?.let { geometry ->
        strokeRenderer.drawSamples(canvas, activeStroke, geometry.previewTail(), 0, geometry.dabs.lastOrNull())
      }
      opacityLayer?.let { canvas.restoreToCount(it) }
    }
  }

  /**
   * Erasers and unbuffered strokes are rendered into the cache; a buffered stroke is copied from
   * its buffer, which is the same image the preview showed.
   */
  private fun commitStrokeToLayer(stroke: RuntimeStroke) {
    if (!ensureStrokeLayers()) return
    rebuildStrokeLayerIfNeeded()
    val canvas = strokeLayerCanvas ?: return
    when {
      stroke.brush.isEraser -> renderStrokeToLayer(canvas, stroke)
      currentStrokeLayerDirty -> currentStrokeBitmap?.let { raster ->
        canvas.drawBitmap(
            raster, null, documentRect,
            strokeRenderer.strokeOpacityPaint(stroke) ?: layerBitmapPaint,
        )
      }
      else -> renderStrokeToLayer(canvas, stroke)
    }
    strokeLayerDirty = false
  }

  /**
   * Erasers and GelPen strokes without dab geometry are not buffered. Dab brushes paint only the
   * dabs added since the last call.
   */
  private fun renderCurrentStrokeIncrement(stroke: RuntimeStroke, fromPointIndex: Int) {
    if (stroke.brush.isEraser || stroke.brush == DrawingBrush.GelPen && stroke.brushGeometry == null || !ensureStrokeLayers()) return
    val canvas = currentStrokeCanvas ?: return
    stroke.brushGeometry?.let { geometry ->
      strokeRenderer.drawSamples(canvas, stroke, geometry.dabs, currentBrushDabCount)
      currentBrushDabCount = geometry.dabs.size
      currentStrokeLayerDirty = true
      return
    }

    if (stroke.brush == DrawingBrush.Watercolor) {
      // Watercolor redraws the whole stroke from its first point.
      currentStrokeBitmap?.eraseColor(AndroidColor.TRANSPARENT)
      renderStrokeToLayer(canvas, stroke, fromPointIndex = 0)
    } else {
      renderStrokeToLayer(canvas, stroke, fromPointIndex)
    }
    currentStrokeLayerDirty = true
  }

  private fun renderStrokeToLayer(canvas: Canvas, stroke: RuntimeStroke, fromPointIndex: Int = 0) {
    strokeRenderer.draw(canvas, stroke, documentWidth, documentHeight, fromPointIndex)
  }

  /**
   * Fits the bitmap into the page while keeping its aspect ratio; opacity 0.5 gives alpha 127.
   */
  private fun drawReferenceBitmap(canvas: Canvas, bitmap: Bitmap, opacity: Float, documentRect: RectF) {
    val drawRect = bitmap.width.toFloat().aspectFitRect(bitmap.height.toFloat(), documentRect)
    referenceRect.set(drawRect)
    backgroundPaint.alpha = (opacity.coerceIn(0f, 1f) * 255f).toInt()
    canvas.drawBitmap(bitmap, null, referenceRect, backgroundPaint)
  }

  /**
   * Receiver is the source width. A 400×200 source in a 1000×1000 box scales by 2.5 to 1000×500,
   * with its top at 250.
   */
  private fun Float.aspectFitRect(sourceHeight: Float, bounds: RectF): RectF {
    if (this <= 0f || sourceHeight <= 0f) return RectF(bounds)
    val scale = min(bounds.width() / this, bounds.height() / sourceHeight)
    val scaledWidth = this * scale
    val scaledHeight = sourceHeight * scale
    return RectF(
        bounds.centerX() - scaledWidth / 2f,
        bounds.centerY() - scaledHeight / 2f,
        bounds.centerX() + scaledWidth / 2f,
        bounds.centerY() + scaledHeight / 2f,
    )
  }

  /**
   * Mean pointer position, optionally leaving out one index; calculateFocusY does the same for y.
   */
  private fun calculateFocusX(event: MotionEvent, excludedIndex: Int = -1): Float {
    var sum = 0f
    var count = 0
    for (index in 0 until event.pointerCount) {
      if (index != excludedIndex) {
        sum += event.getX(index)
        count++
      }
    }
    return if (count == 0) 0f else sum / count
  }

  private fun calculateFocusY(event: MotionEvent, excludedIndex: Int = -1): Float {
    var sum = 0f
    var count = 0
    for (index in 0 until event.pointerCount) {
      if (index != excludedIndex) {
        sum += event.getY(index)
        count++
      }
    }
    return if (count == 0) 0f else sum / count
  }

  /**
   * Makes the next move measure from this focus and span, so it causes no jump.
   */
  private fun resetTransformReference(event: MotionEvent, excludedIndex: Int = -1) {
    val focusX = calculateFocusX(event, excludedIndex)
    val focusY = calculateFocusY(event, excludedIndex)
    lastTransformFocusX = focusX
    lastTransformFocusY = focusY
    lastTransformSpan = calculateAverageSpan(event, focusX, focusY, excludedIndex)
    hasTransformReference = true
  }

  /**
   * Mean distance of the pointers from the focus; two fingers 200 px apart give 100.
   */
  private fun calculateAverageSpan(event: MotionEvent, focusX: Float, focusY: Float, excludedIndex: Int = -1): Float {
    var sum = 0f
    var count = 0
    for (index in 0 until event.pointerCount) {
      if (index != excludedIndex) {
        val dx = event.getX(index) - focusX
        val dy = event.getY(index) - focusY
        sum += kotlin.math.sqrt(dx * dx + dy * dy)
        count++
      }
    }
    return if (count == 0) 0f else sum / count
  }

  private fun currentDrawingSnapshot(): DrawingDocumentSnapshot = drawing

  /**
   * Opacity fields are set only for reference-opacity edits.
   */
  private data class Edit(
      val before: DrawingDocumentSnapshot,
      val after: DrawingDocumentSnapshot,
      val opacityBefore: Float? = null,
      val opacityAfter: Float? = null,
  )

  private data class SpaceGuide(val y: Float, val maxOffset: Float)

  private fun notifyDrawingChanged() {
    onDrawingChanged?.invoke(currentDrawingSnapshot())
  }

  /**
   * force is used after a resize, when listeners need the snapshot even if it is unchanged.
   */
  private fun emitViewportSnapshotIfNeeded(force: Boolean = false) {
    val snapshot = currentViewportSnapshot() ?: return
    if (!force && snapshot == lastViewportSnapshot) return
    lastViewportSnapshot = snapshot
    onViewportChanged?.invoke(snapshot)
  }

  /**
   * Zoom is relative to the fitted scale, so 1.08 over 0.54 gives 2; the centre is stored as a
   * fraction of the page.
   */
  private fun currentViewportSnapshot(): CanvasViewportSnapshot? {
    if (documentWidth <= 1f || documentHeight <= 1f || absoluteScale <= 0f || fitScale <= 0f) return null
    return CanvasViewportSnapshot(
        zoomScaleRatio = (absoluteScale / fitScale).toDouble().coerceAtLeast(1.0),
        centerXRatio = (centerX / documentWidth).coerceIn(0f, 1f).toDouble(),
        centerYRatio = (centerY / documentHeight).coerceIn(0f, 1f).toDouble(),
    )
  }

  private companion object {
    const val EditHistoryDepth = 64
    /**
     * At 180 strokes, or with a pdf, loading uses the background warmup.
     */
    const val InkWarmupThreshold = 180
    const val LassoBackgroundStrokeThreshold = 160
    const val BoundsOnlySelectionStrokeLimit = 48
    const val OffscreenBitmapLimitPixels = 3072f
    const val SelectionDashAnimationFrameMillis = 42L
    /**
     * Shared by every instance of this view for cut, copy and paste.
     */
    var clipboard: LassoClip? = null
  }
}
