/*
 * Converts a drawing document snapshot to and from a JSON string. toJson walks each stroke and its
 * eraser masks and passes their point lists to encodePoints. fromJson reverses this through
 * decodePoints and wraps the whole parse in runCatching, so any thrown error yields null instead
 * of a partly built document. Optional fields that are missing fall back to fixed defaults, and
 * strokes whose brush cannot be resolved are skipped.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Color
import org.melvovik.drawcomic.model.DrawingBrush
import org.json.JSONArray
import org.json.JSONObject

/**
 * Encodes the active layer's strokes of a document as JSON and decodes them back,
 * returning null when the JSON cannot be read.
 */
object DrawingDocumentJson {
    /**
     * Each stroke becomes an object holding the brush's raw value, the line width widened to
     * double, the ARGB color int, the rendering version and a points array.
     */
    fun toJson(document: DrawingDocumentSnapshot): String {
        val strokes = JSONArray()
        document.strokes.forEach { stroke ->
            strokes.put(
                JSONObject()
                    .put("brush", stroke.brush.rawValue)
                    .put("lineWidth", stroke.lineWidth.toDouble())
                    .put("colorArgb", stroke.colorArgb)
                    .put("renderingVersion", stroke.renderingVersion)
                    .put("points", encodePoints(stroke.points))
                    .apply {
                        // The eraserMasks key is written only when masks exist; fromJson treats
                        // the absent key as an empty list, so both forms decode the same.
                        if (stroke.eraserMasks.isNotEmpty()) {
                            put(
                                "eraserMasks",
                                JSONArray().apply {
                                    stroke.eraserMasks.forEach { mask ->
                                        put(
                                            JSONObject()
                                                .put("lineWidth", mask.lineWidth.toDouble())
                                                .put("renderingVersion", mask.renderingVersion)
                                                .put("points", encodePoints(mask.points)),
                                        )
                                    }
                                },
                            )
                        }
                    },
            )
        }
        // The root holds only width, height and strokes; layer ids, names, flags and paper are not
        // written.
        return JSONObject()
            .put("width", document.width)
            .put("height", document.height)
            .put("strokes", strokes)
            .toString()
    }

    /**
     * A malformed string, a missing strokes array, a mask without lineWidth or a point without x
     * or y throws, and getOrNull turns that into null.
     */
    fun fromJson(json: String): DrawingDocumentSnapshot? = runCatching {
        val root = JSONObject(json)
        val rawStrokes = root.getJSONArray("strokes")
        // optInt gives 0 when a key is absent, which matches the defaults of the strokes
        // constructor.
        val width = root.optInt("width")
        val height = root.optInt("height")
        val strokes = mutableListOf<StrokeSnapshot>()
        for (index in 0 until rawStrokes.length()) {
            val stroke = rawStrokes.getJSONObject(index)
            // A brush string that fromRawValue cannot map skips only that stroke, and the
            // remaining entries still decode.
            val brush = DrawingBrush.fromRawValue(stroke.optString("brush"))
                ?: continue
            val masks = stroke.optJSONArray("eraserMasks")
            // Absent stroke fields default to line width 6, black, and rendering version 0.
            strokes += StrokeSnapshot(
                brush = brush,
                lineWidth = stroke.optDouble("lineWidth", 6.0).toFloat(),
                colorArgb = stroke.optInt("colorArgb", Color.BLACK),
                points = decodePoints(stroke.optJSONArray("points")),
                renderingVersion = stroke.optInt("renderingVersion", 0),
                eraserMasks = buildList {
                    if (masks != null) {
                        for (maskIndex in 0 until masks.length()) {
                            // Unlike the stroke's, a mask's lineWidth is read with getDouble and
                            // is required, so one missing value fails the whole document.
                            val mask = masks.getJSONObject(maskIndex)
                            add(
                                StrokeMask(
                                    lineWidth = mask.getDouble("lineWidth").toFloat(),
                                    points = decodePoints(mask.optJSONArray("points")),
                                    renderingVersion = mask.optInt("renderingVersion", 0),
                                ),
                            )
                        }
                    }
                },
            )
        }
        // The strokes-only constructor puts all strokes in one layer with the id "drawing" and
        // makes it active.
        DrawingDocumentSnapshot(strokes = strokes, width = width, height = height)
    }.getOrNull()

    /**
     * Every float field is widened to double, and eventTimeMillis is stored under the key "time".
     */
    private fun encodePoints(points: List<StrokePoint>): JSONArray = JSONArray().apply {
        points.forEach { point ->
            put(
                JSONObject()
                    .put("x", point.x.toDouble())
                    .put("y", point.y.toDouble())
                    .put("pressure", point.pressure.toDouble())
                    .put("time", point.eventTimeMillis)
                    .put("orientation", point.orientation.toDouble())
                    .put("tilt", point.tilt.toDouble())
                    .put("contactSize", point.contactSize.toDouble()),
            )
        }
    }

    /**
     * A null array gives an empty list. Pressure defaults to 1 and the other optional fields
     * default to 0. A missing time is made up from the index: the point at index 3 gets 48 ms, so
     * the points sit 16 ms apart.
     */
    private fun decodePoints(points: JSONArray?): List<StrokePoint> = buildList {
        if (points == null) return@buildList
        for (index in 0 until points.length()) {
            val point = points.getJSONObject(index)
            add(
                StrokePoint(
                    x = point.getDouble("x").toFloat(),
                    y = point.getDouble("y").toFloat(),
                    pressure = point.optDouble("pressure", 1.0).toFloat(),
                    eventTimeMillis = point.optLong("time", index * 16L),
                    orientation = point.optDouble("orientation", 0.0).toFloat(),
                    tilt = point.optDouble("tilt", 0.0).toFloat(),
                    contactSize = point.optDouble("contactSize", 0.0).toFloat(),
                ),
            )
        }
    }
}
