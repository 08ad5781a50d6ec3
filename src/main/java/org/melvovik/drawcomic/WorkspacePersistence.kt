/*
 * Defines storage keys for the workspace session and tool settings, and converts corner-reference
 * layout and viewport snapshots to and from JSONObject. Each writer uses the same field names that
 * the matching reader looks up, so renaming a key on one side breaks round-tripping.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.drawing.CanvasViewportSnapshot
import org.melvovik.drawcomic.model.CornerReferenceLayoutSnapshot
import org.json.JSONObject

private const val DRAWING_FILE_NAME = "drawcomic_last_canvas.json"

private const val METADATA_KEY = "drawcomic.workspace.session.metadata"

private const val TOOL_INK_COLOR_KEY = "drawcomic.tool.inkColorArgb"

private const val TOOL_ACTIVE_BRUSH_KEY = "drawcomic.tool.activeBrush"

private const val TOOL_LAST_NON_ERASER_BRUSH_KEY = "drawcomic.tool.lastNonEraserBrush"

private const val TOOL_BRUSH_STROKE_WIDTH_KEY = "drawcomic.tool.brushStrokeWidth"

private const val TOOL_ERASER_STROKE_WIDTH_KEY = "drawcomic.tool.eraserStrokeWidth"

private const val TOOL_LEGACY_STROKE_WIDTH_KEY = "drawcomic.tool.strokeWidth"

fun CornerReferenceLayoutSnapshot.toJson(): JSONObject =
    JSONObject()
        .put("originX", originX)
        .put("originY", originY)
        .put("side", side)

/**
 * Android's JSONObject.put rejects NaN or infinite doubles with JSONException, so such a viewport
 * fails to serialize.
 */
fun CanvasViewportSnapshot.toJson(): JSONObject =
    JSONObject()
        .put("zoomScaleRatio", zoomScaleRatio)
        .put("centerXRatio", centerXRatio)
        .put("centerYRatio", centerYRatio)

/**
 * optDouble yields NaN for a missing or non-numeric field, so an absent originX, originY or side
 * becomes Float.NaN, not an error.
 */
fun JSONObject.toCornerReferenceLayoutSnapshot(): CornerReferenceLayoutSnapshot =
    CornerReferenceLayoutSnapshot(
        originX = optDouble("originX").toFloat(),
        originY = optDouble("originY").toFloat(),
        side = optDouble("side").toFloat(),
    )

/**
 * Missing fields fall back to defaults, so an empty object gives zoom 1.0 centred at 0.5, 0.5.
 */
fun JSONObject.toViewportSnapshot(): CanvasViewportSnapshot =
    CanvasViewportSnapshot(
        zoomScaleRatio = optDouble("zoomScaleRatio", 1.0),
        centerXRatio = optDouble("centerXRatio", 0.5),
        centerYRatio = optDouble("centerYRatio", 0.5),
    )
