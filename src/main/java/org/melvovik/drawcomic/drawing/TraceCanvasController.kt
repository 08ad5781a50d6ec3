/*
 * Sits between callers and a TraceDrawingCanvasView that may not exist yet: it stores the
 * requested tool, an initial drawing and an initial viewport, and pushes them to the view once
 * attach is called. Callbacks from the view are relayed through the controller's own listener
 * properties, so listeners can be set or replaced without touching the view. Editing, undo/redo,
 * zoom, lasso and export calls go straight to the view and do nothing, or return null, while no
 * view is attached. Tool and restore calls work whether they come before or after attach.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Bitmap
import org.melvovik.drawcomic.model.DrawingBrush
import org.melvovik.drawcomic.model.EraserBehavior

internal class TraceCanvasController {
    /**
     * Null until attach; while null, every pass-through method is a no-op.
     */
    private var canvasView: TraceDrawingCanvasView? = null
    /**
     * Kept so the tool can be replayed onto a view attached later and compared to skip repeated
     * requests.
     */
    private var currentToolState: Tool? = null
    private var pendingInitialDrawing: DrawingDocumentSnapshot? = null
    private var pendingInitialViewportSnapshot: CanvasViewportSnapshot? = null
    /**
     * These flags make each pending restore reach a view at most once. They stay true across later
     * attach calls, so a newly attached view gets the drawing or viewport again only after a new
     * restore call.
     */
    private var didApplyInitialDrawingRestore: Boolean = false
    private var didApplyInitialViewportRestore: Boolean = false

    /**
     * The view's callbacks read these properties when they fire, so reassigning a listener after
     * attach takes effect immediately.
     */
    var onDrawingDidChange: ((DrawingDocumentSnapshot) -> Unit)? = null
    var onViewportDidChange: ((CanvasViewportSnapshot) -> Unit)? = null
    internal var onLassoMenuRequested: ((LassoMenuRequest?) -> Unit)? = null
    internal var onReferenceOpacityChanged: ((Float) -> Unit)? = null
    internal var onFillingChanged: ((Boolean) -> Unit)? = null

    fun attach(view: TraceDrawingCanvasView) {
        // Wiring is skipped when the same view is attached again, but the steps below still run,
        // so the tool is reapplied on every attach.
        if (canvasView != view) {
            canvasView = view
            view.onDrawingChanged = { snapshot ->
                onDrawingDidChange?.invoke(snapshot)
            }
            view.onViewportChanged = { snapshot ->
                onViewportDidChange?.invoke(snapshot)
            }
            view.onLassoMenuRequested = { request ->
                onLassoMenuRequested?.invoke(request)
            }
            view.onReferenceOpacityChanged = { opacity ->
                onReferenceOpacityChanged?.invoke(opacity)
            }
            view.onFillingChanged = { busy ->
                onFillingChanged?.invoke(busy)
            }
        }
        // The drawing is restored first, then the viewport, then the tool.
        applyInitialDrawingRestoreIfNeeded()
        applyInitialViewportRestoreIfNeeded()
        applyCurrentToolIfNeeded()
    }

    fun applyTool(
        brush: DrawingBrush,
        lineWidth: Float,
        colorArgb: Int,
        eraserBehavior: EraserBehavior = EraserBehavior.WholeStroke,
        lassoEnabled: Boolean = false,
    ) {
        // This public overload always passes a null fill to the view.
        applyTool(
            brush = brush,
            lineWidth = lineWidth,
            colorArgb = colorArgb,
            eraserBehavior = eraserBehavior,
            lassoEnabled = lassoEnabled,
            fill = null
        )
    }

    internal fun applyTool(
        brush: DrawingBrush,
        lineWidth: Float,
        colorArgb: Int,
        eraserBehavior: EraserBehavior,
        lassoEnabled: Boolean,
        fill: FillOptions?,
    ) {
        val next = Tool(
            brush = brush,
            width = lineWidth,
            color = colorArgb,
            eraser = eraserBehavior,
            lasso = lassoEnabled,
            fill = fill
        )
        // Data-class equality compares all six fields. For example, a second call with the same
        // brush, width 4f and colour returns here without touching the view.
        if (currentToolState == next) {
            return
        }
        currentToolState = next
        applyCurrentToolIfNeeded()
    }

    fun restoreInitialDrawing(drawing: DrawingDocumentSnapshot) {
        pendingInitialDrawing = drawing
        // Resetting the flag lets a later call restore a different drawing even after an earlier
        // one was applied. With no view attached, the drawing waits for attach.
        didApplyInitialDrawingRestore = false
        applyInitialDrawingRestoreIfNeeded()
    }

    fun restoreInitialViewportSnapshot(snapshot: CanvasViewportSnapshot) {
        pendingInitialViewportSnapshot = snapshot
        didApplyInitialViewportRestore = false
        applyInitialViewportRestoreIfNeeded()
    }

    /**
     * Pass-throughs like this one are silently ignored when no view is attached.
     */
    fun clear() {
        canvasView?.clear()
    }

    fun undo() {
        canvasView?.undo()
    }

    fun redo() {
        canvasView?.redo()
    }

    internal fun adjustZoom(factor: Float?) {
        canvasView?.adjustZoom(factor)
    }

    /**
     * Null when no view is attached.
     */
    internal fun drawingSnapshot(): DrawingDocumentSnapshot? = canvasView?.drawingSnapshot()

    internal fun changeLayers(
        undoable: Boolean = true,
        change: (DrawingDocumentSnapshot) -> DrawingDocumentSnapshot,
    ) {
        canvasView?.changeLayers(undoable = undoable, change = change)
    }

    internal fun recordLayerAdjustment(before: DrawingDocumentSnapshot) {
        canvasView?.recordLayerAdjustment(before)
    }

    /**
     * Both values are handed to changeReferenceOpacity; nothing is stored here.
     */
    internal fun recordReferenceOpacity(before: Float, after: Float) {
        canvasView?.changeReferenceOpacity(before, after)
    }

    internal fun performLassoAction(action: LassoAction, pasteAt: StrokePoint?) {
        canvasView?.performLassoAction(action, pasteAt)
    }

    fun exportBitmap(
        backgroundBitmap: Bitmap?,
        includeBackground: Boolean,
        backgroundOpacity: Float,
    ): Bitmap? {
        // Null when no view is attached, whatever the background arguments.
        return canvasView?.exportBitmap(
            backgroundBitmap = backgroundBitmap,
            includeBackground = includeBackground,
            backgroundOpacity = backgroundOpacity
        )
    }

    private fun applyCurrentToolIfNeeded() {
        // Both a view and a tool are required; either one missing makes this a no-op.
        val canvas = canvasView ?: return
        val tool = currentToolState ?: return
        canvas.setActiveTool(tool.brush, tool.width, tool.color, tool.eraser, tool.lasso)
        canvas.setFillOptions(tool.fill)
    }

    private fun applyInitialDrawingRestoreIfNeeded() {
        val canvas = canvasView ?: return
        val drawing = pendingInitialDrawing ?: return
        if (!didApplyInitialDrawingRestore) {
            // The flag is set before restoreDrawing runs, so repeated attach calls cannot apply
            // the same pending drawing twice.
            didApplyInitialDrawingRestore = true
            canvas.restoreDrawing(drawing)
        }
    }

    private fun applyInitialViewportRestoreIfNeeded() {
        val canvas = canvasView ?: return
        val snapshot = pendingInitialViewportSnapshot ?: return
        if (!didApplyInitialViewportRestore) {
            didApplyInitialViewportRestore = true
            canvas.restoreViewportSnapshot(snapshot)
        }
    }

    /**
     * Holds one tool request as a value, so applyTool can detect an unchanged request with a
     * single equality check.
     */
    private data class Tool(
        val brush: DrawingBrush,
        val width: Float,
        val color: Int,
        val eraser: EraserBehavior,
        val lasso: Boolean,
        val fill: FillOptions?,
    )
}
