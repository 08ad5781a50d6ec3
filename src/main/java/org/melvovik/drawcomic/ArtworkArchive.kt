/*
 * Stores an artwork as a zip archive whose first entry is an artwork.json header, followed by
 * stroke data for each layer, optional PDF bytes for each layer, and reference images named by
 * hash. Writing always produces the current version. Reading accepts either version 1, a single
 * drawing.json with an optional reference.png, or the current version. Entry names and their order
 * are checked strictly, and any leftover entry is rejected. readInfo parses little more than the
 * header, so it is a cheaper way to list artworks than load.
 */
package org.melvovik.drawcomic

import android.util.AtomicFile
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FilterOutputStream
import java.io.InputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.collections.immutable.toPersistentList
import org.melvovik.drawcomic.drawing.DrawingDocumentJson
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer
import org.melvovik.drawcomic.drawing.PaperSize
import org.melvovik.drawcomic.drawing.PdfLayer
import org.melvovik.drawcomic.drawing.PdfLayerRole
import org.melvovik.drawcomic.drawing.StrokeSnapshot
import org.melvovik.drawcomic.model.ReferenceDisplayMode
import org.json.JSONArray
import org.json.JSONObject

object ArtworkArchive {
    /**
     * readHeader accepts any version from 1 up to Version, but write only ever emits Version.
     */
    const val Extension = "tracedrawing"; const val MimeType = "application/vnd.tracedrawing.artwork"; private const val Format = "example.drawcomic.android.artwork"; private const val Version = 2
    /**
     * 1 shl 20 is 1,048,576 bytes for the header, and 64 shl 20 is 67,108,864 bytes for each layer
     * PDF or reference image.
     */
    private const val MaxHeaderBytes = 1 shl 20; const val MaxAssetBytes = 64 shl 20

    /**
     * legacySize picks "width"/"height" number pairs out of raw JSON text. hash requires exactly
     * 64 lowercase hex characters, so a reference id can be used directly as an entry-name suffix.
     */
    private val legacySize = Regex("\"(width|height)\"\\s*:\\s*(\\d+)"); private val hash = Regex("[0-9a-f]{64}")

    fun readInfo(file: File): ArtworkInfo = input(file).use { input ->
        val header = readHeader(input)
        var info = info(header)
        // Version 1 headers carry no size, so it is scraped from the start of drawing.json instead
        // of parsing the whole drawing.
        if (header.getInt("version") == 1) {
            require(input.nextEntry?.name == "drawing.json")
            // A single read may return fewer than 256 bytes. A result of -1 is coerced to 0 and
            // gives an empty prefix.
            val prefix = ByteArray(256).let { it.copyOf(input.read(it).coerceAtLeast(0)) }.decodeToString()
            // For a prefix such as {"width":800,"height":600 this yields width 800 and height 600.
            // If a key falls outside the prefix, the size becomes 0, and a repeated key keeps its
            // last match.
            val size = legacySize.findAll(prefix).associate { match -> match.groupValues[1] to match.groupValues[2].toInt() }
            info = info.copy(width = size["width"] ?: 0, height = size["height"] ?: 0)
        }
        info
    }

    /**
     * legacyOpacity only matters for version 1 files, where it replaces whatever opacity the
     * header holds.
     */
    fun load(file: File, legacyOpacity: Float = 0.22f): Artwork = AtomicFile(file).openRead().use { read(it, legacyOpacity) }
    fun read(input: InputStream, legacyOpacity: Float = 0.22f): Artwork = ZipInputStream(
        input.buffered()
    ).use { zip ->
        val header = readHeader(zip)
        when (header.getInt("version")) {
            1 -> readLegacy(zip, header).copy(referenceOpacity = legacyOpacity)
            else -> {
                val width = header.getInt("width"); val height = header.getInt("height")
                // Both sides must be between 2 and 16,384 inclusive.
                require(width in 2..16_384 && height in 2..16_384)
                val rawLayers = header.getJSONArray("layers"); require(rawLayers.length() in 1..10_000)
                val ids = HashSet<String>(); val layers = (0 until rawLayers.length()).map { index ->
                    val raw = rawLayers.getJSONObject(index); val id = raw.getString("id")
                    // The round-trip comparison rejects UUID spellings that are not canonical,
                    // such as uppercase ones. ids.add fails on a duplicate layer id.
                    require((id == "drawing" || UUID.fromString(id).toString() == id) && ids.add(id))
                    // Entries must follow the header's layer order: each .bin, then its .pdf if
                    // the layer has a pdf role.
                    require(zip.nextEntry?.name == "layers/$id.bin")
                    // ZipInputStream reports end of stream at the entry boundary, so the buffer
                    // cannot consume the next entry.
                    val strokes = LayerArchive.read(DataInputStream(zip.buffered()))
                    val pdfRole = raw.optText("pdf"); val pdf = pdfRole?.let {
                        require(zip.nextEntry?.name == "layers/$id.pdf")
                        // valueOf throws if the stored role name matches no PdfLayerRole constant.
                        PdfLayer(zip.readBounded(MaxAssetBytes), PdfLayerRole.valueOf(it))
                    }
                    // A missing visible flag means visible, a missing locked flag means unlocked,
                    // and opacity falls back to 1 and is clamped to 0..1.
                    DrawingLayer(
                        id, raw.getInt("number"), raw.optText("name"),
                        raw.optBoolean("visible", true), raw.optBoolean("locked"),
                        raw.factor("opacity", 1f), strokes, pdf
                    )
                }.toPersistentList()
                require(header.getString("activeLayer") in ids)
                // Paper is optional, but when it is present both sides must be finite and
                // positive.
                val paperData = header.optJSONObject("paper"); val paper = paperData?.let {
                    val value = PaperSize(it.getDouble("width").toFloat(), it.getDouble("height").toFloat())
                    require(value.width.isFinite() && value.height.isFinite() && value.width > 0f && value.height > 0f)
                    value
                }
                val activeId = header.optText("reference"); val history = header.optJSONArray("history") ?: JSONArray()
                require(history.length() in 0..10_000)
                // The active reference entry comes right after the layers and is the only one
                // decoded.
                val active = activeId?.let { readReference(zip, it, decode = true) }
                val referenceHistory = buildMap {
                    repeat(history.length()) { index ->
                        val id = history.getString(index); require(id !in this)
                        // History entries are read in array order. The active id reuses the
                        // already-read reference, because write stores it once, ahead of the rest.
                        put(id, if (id == activeId) requireNotNull(active) else readReference(zip, id, false))
                    }
                }
                // Any entry beyond those the header describes makes the file invalid.
                require(zip.nextEntry == null)
                toArtwork(
                    header, DrawingDocumentSnapshot(layers, header.getString("activeLayer"), width, height, paper),
                    active, referenceHistory
                )
            }
        }
    }

    private fun readLegacy(zip: ZipInputStream, header: JSONObject): Artwork {
        require(zip.nextEntry?.name == "drawing.json")
        val drawing = requireNotNull(DrawingDocumentJson.fromJson(zip.readBounded(MaxAssetBytes).decodeToString()))
        // Only version 1 strokes are checked here, with the same width and coordinate limits as
        // isValidStroke.
        require(drawing.width in 2..16_384 && drawing.height in 2..16_384 && drawing.strokes.all(::isValidStroke))
        // reference.png is the only entry allowed after drawing.json, and it may be absent.
        val reference = zip.nextEntry
            ?.let { entry -> require(entry.name == "reference.png"); ArtworkReference.read(zip.readBounded(MaxAssetBytes)) }
        require(zip.nextEntry == null)
        return toArtwork(header, drawing, reference, emptyMap())
    }

    /**
     * Line widths must lie in 0.01..2048. NaN fails the range test anyway, and every point of the
     * stroke and its eraser masks must be finite.
     */
    private fun isValidStroke(stroke: StrokeSnapshot): Boolean =
        stroke.lineWidth.isFinite() && stroke.lineWidth in .01f..2_048f &&
            stroke.points.all { it.x.isFinite() && it.y.isFinite() } &&
            stroke.eraserMasks.all { it.lineWidth.isFinite() && it.lineWidth in .01f..2_048f && it.points.all { p -> p.x.isFinite() && p.y.isFinite() } }

    fun write(file: File, artwork: Artwork) {
        // The active reference's hash is both the header's reference field and the name of its
        // entry.
        val drawing = artwork.drawing; val hash = artwork.reference?.hash
        // org.json drops a key whose value is null, so absent optional values are simply missing
        // when read back.
        val header = JSONObject().put("format", Format).put("version", Version)
            .put("id", artwork.info.id).put("number", artwork.info.number)
            .put("createdAt", artwork.info.createdAt).put("modifiedAt", artwork.info.modifiedAt)
            .put("name", artwork.info.name)
            .put("template", artwork.template?.toWorkspaceJson())
            .put("referenceMode", artwork.referenceMode.rawValue)
            .put("referenceOpacity", artwork.referenceOpacity.toDouble())
            .put("reference", hash).put("history", JSONArray(artwork.referenceHistory.keys))
            .put("corner", artwork.cornerReferenceLayout?.toJson()).put("viewport", artwork.viewportSnapshot?.toJson())
            .put("selectsInitialTemplate", artwork.selectsInitialTemplate).put("width", drawing.width)
            .put("height", drawing.height).put("activeLayer", drawing.activeLayerId)
            .put("paper", drawing.paper?.let { JSONObject().put("width", it.width.toDouble()).put("height", it.height.toDouble()) })
            .put("layers", JSONArray(drawing.layers.map { layer -> JSONObject()
                .put("id", layer.id).put("number", layer.number)
                .put("name", layer.name).put("visible", layer.visible).put("locked", layer.locked)
                .put("opacity", layer.opacity.toDouble()).put("pdf", layer.pdf?.role?.name) }))
        // The new content is written aside; finishWrite commits it, and failWrite leaves the
        // existing file in place.
        val atomic = AtomicFile(file); val output = atomic.startWrite()
        try {
            // Closing the zip must leave the file stream open so AtomicFile can finish or fail the write.
            val target = object : FilterOutputStream(output) {
                // FilterOutputStream would otherwise forward a byte array one byte at a time.
                override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
                override fun close() = flush()
            }
            ZipOutputStream(target.buffered()).use { zip ->
                zip.writeEntry("artwork.json", header.toString().encodeToByteArray(), MaxHeaderBytes)
                drawing.layers.forEach { layer ->
                    zip.putNextEntry(ZipEntry("layers/${layer.id}.bin"))
                    // Stroke data goes through a 32,768-byte buffer over the current entry before
                    // the entry is closed.
                    LayerArchive.write(DataOutputStream(zip.buffered(32768)), layer.strokes)
                    zip.closeEntry()
                    layer.pdf?.let { zip.writeEntry("layers/${layer.id}.pdf", it.bytes) }
                }
                // The active reference is written first, then every other history entry, matching
                // the order read expects.
                hash?.let { zip.writeEntry("references/$it", requireNotNull(artwork.reference).bytes) }
                artwork.referenceHistory.forEach { (id, reference) ->
                    if (id != hash) zip.writeEntry("references/$id", reference.bytes)
                }
            }
            // This runs only after use has closed the zip, so the central directory is already in
            // the file.
            atomic.finishWrite(output)
        } catch (error: Throwable) { atomic.failWrite(output); throw error }
    }

    /**
     * Used only by readInfo.
     */
    private fun input(file: File) = ZipInputStream(
        AtomicFile(file).openRead().buffered()
    )

    /**
     * Every archive must start with artwork.json of at most 1 MiB, with the matching format string
     * and a supported version.
     */
    private fun readHeader(zip: ZipInputStream): JSONObject {
        require(zip.nextEntry?.name == "artwork.json")
        val header = JSONObject(
            zip.readBounded(MaxHeaderBytes).decodeToString()
        )
        require(header.getString("format") == Format && header.getInt("version") in 1..Version)
        return header
    }

    /**
     * History references stay as raw bytes. Decoding is only done for the active one.
     */
    private fun readReference(zip: ZipInputStream, id: String, decode: Boolean): ArtworkReference {
        require(hash.matches(id) && zip.nextEntry?.name == "references/$id")
        val reference = zip.readBounded(MaxAssetBytes).let { if (decode) ArtworkReference.read(it) else ArtworkReference(null, it) }
        // The stored content must hash to the id it is filed under.
        require(reference.hash == id)
        return reference
    }

    private fun toArtwork(
        header: JSONObject, drawing: DrawingDocumentSnapshot,
        reference: ArtworkReference?, history: Map<String, ArtworkReference>,
    ): Artwork {
        // Width and height are taken from the drawing, overriding any values in the header.
        val info = info(header).copy(width = drawing.width, height = drawing.height)
        val template = header.optJSONObject("template")?.let(JSONObject::toWorkspaceTemplate)
        // An unknown or missing mode falls back to Background.
        val mode = ReferenceDisplayMode.fromRawValue(header.optString("referenceMode")) ?: ReferenceDisplayMode.Background
        // A corner layout or viewport with any non-finite number is dropped rather than rejecting
        // the file.
        val headerCorner = (header.optJSONObject("corner")
            ?.let(JSONObject::toCornerReferenceLayoutSnapshot)
            ?.takeIf { it.originX.isFinite() && it.originY.isFinite() && it.side.isFinite() })
        var viewport = header.optJSONObject("viewport")?.let(JSONObject::toViewportSnapshot)
        viewport = viewport?.takeIf { it.zoomScaleRatio.isFinite() && it.centerXRatio.isFinite() && it.centerYRatio.isFinite() }
        return Artwork(info, drawing, template, reference, mode, headerCorner, viewport,
            header.optBoolean("selectsInitialTemplate"), header.factor("referenceOpacity", .22f), history)
    }

    /**
     * The id is normalized through UUID parsing, number must be between 1 and 1,000,000, and the
     * name is cut to 128 characters.
     */
    private fun info(header: JSONObject): ArtworkInfo {
        val id = UUID.fromString(header.getString("id")).toString()
        require(header.getInt("number") in 1..1_000_000)
        return ArtworkInfo(id, header.getInt("number"), header.getLong("createdAt"), header.getLong("modifiedAt"), header.optText("name")?.take(128), header.optInt("width"), header.optInt("height"))
    }

    /**
     * A JSON null, a missing key or a blank string all become null.
     */
    private fun JSONObject.optText(key: String): String? = if (isNull(key)) null else optString(key).ifBlank { null }
    /**
     * For example, 1.5 becomes 1, -0.2 becomes 0, and NaN or a missing key gives default.
     */
    private fun JSONObject.factor(key: String, default: Float): Float =
        optDouble(key, default.toDouble()).toFloat().takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: default

    private fun ZipOutputStream.writeEntry(
        name: String,
        bytes: ByteArray,
        limit: Int = MaxAssetBytes,
    ) {
        // The header uses a 1 MiB limit, while PDFs and references use 64 MiB; an oversized entry
        // throws before anything is written.
        require(bytes.size <= limit); putNextEntry(ZipEntry(name)); write(bytes); closeEntry()
    }
}
