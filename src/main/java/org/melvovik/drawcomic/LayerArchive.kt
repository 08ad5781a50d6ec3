/*
 * Serializes a layer's strokes into length-prefixed binary records and reads them back, checking
 * every field before any stroke is built. write emits a stroke count followed by one record per
 * stroke. read checks each record, remembers where each record starts, and returns StoredStrokes.
 * StoredStrokes decodes a stroke only when it is indexed, and SavedPoints exposes that stroke's
 * points as views over the same buffer. A StoredStrokes passed back to write is copied byte for
 * byte rather than re-encoded.
 */
package org.melvovik.drawcomic

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.RandomAccess

import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList

import org.melvovik.drawcomic.drawing.FilledArea
import org.melvovik.drawcomic.drawing.InkBounds
import org.melvovik.drawcomic.drawing.StrokeMask
import org.melvovik.drawcomic.drawing.StrokePoint
import org.melvovik.drawcomic.drawing.StrokeSnapshot
import org.melvovik.drawcomic.model.DrawingBrush

internal object LayerArchive {
    /**
     * Each point is three floats, an 8-byte time and three more floats: 12 + 8 + 12 = 32 bytes.
     */
    private const val PointBytes = 32
    /**
     * A record header is a payload length int followed by the bound floats left, top, right and
     * bottom: 4 + 16 = 20 bytes.
     */
    private const val RecordHeader = 20
    private const val MaxStrokes = 1_100_000
    private const val MaxLayerBytes = 512L * 1024L * 1024L
    /**
     * At or above this stroke count, read maps a temporary file and returns the lazy list. Below
     * it, the bytes stay on the heap and the strokes are decoded up front.
     */
    private const val MappedLayerThreshold = 700
    /**
     * A brush is stored as its index in this list, so reordering or inserting entries changes how
     * existing archives decode.
     */
    private val brushes = listOf(
        DrawingBrush.Pencil,
        DrawingBrush.Watercolor,
        DrawingBrush.Crayon,
        DrawingBrush.GelPen,
        DrawingBrush.Eraser,
        DrawingBrush.TechnicalPen,
        DrawingBrush.GPen,
        DrawingBrush.ChiselMarker,
        DrawingBrush.Airbrush,
        DrawingBrush.InkPen,
        DrawingBrush.FeltMarker,
        DrawingBrush.ReedPen,
    )

    fun write(output: DataOutputStream, strokes: List<StrokeSnapshot>) {
        require(strokes.size <= MaxStrokes)
        output.writeInt(strokes.size)
        // Stored records are already in this exact layout, so they are copied raw after the count.
        if (strokes is StoredStrokes) {
            strokes.copyRecordsTo(output)
        } else strokes.forEach { stroke ->
            val fill = stroke.fill
            // The 28 fixed bytes are brush, width, color, version and point count (20), plus the
            // mask count and fill count (8). Each mask adds 12 bytes plus its points. Example: 3
            // points, no masks and no fill give 28 + 96 = 124 payload bytes, which makes a
            // 144-byte record.
            val payloadBytes = 28L + stroke.points.size * PointBytes + stroke.eraserMasks.sumOf { 12L + it.points.size * PointBytes } +
                (if (fill == null) 0L else 8L + fill.rectangles.size * 4L)
            require(payloadBytes in 28L..MaxLayerBytes)
            output.writeInt(payloadBytes.toInt())
            output.writeFloat(stroke.bounds.left)
            output.writeFloat(stroke.bounds.top)
            output.writeFloat(stroke.bounds.right)
            output.writeFloat(stroke.bounds.bottom)
            output.writeInt(brushes.indexOf(stroke.brush))
            output.writeFloat(stroke.lineWidth)
            output.writeInt(stroke.colorArgb)
            output.writeInt(stroke.renderingVersion)
            output.points(stroke.points)
            output.writeInt(stroke.eraserMasks.size)
            stroke.eraserMasks.forEach { mask ->
                output.writeFloat(mask.lineWidth)
                output.writeInt(mask.renderingVersion)
                output.points(mask.points)
            }
            // The fill count is the number of rectangle ints, not the number of rectangles; read
            // expects it to be a multiple of four.
            output.writeInt(fill?.rectangles?.size ?: 0)
            if (fill != null) {
                output.writeFloat(fill.offsetX)
                output.writeFloat(fill.offsetY)
                fill.rectangles.forEach(output::writeInt)
            }
        }
        output.flush()
    }

    fun read(input: DataInputStream): List<StrokeSnapshot> {
        val count = input.readInt()
        require(count in 0..MaxStrokes)
        if (count == 0) {
            // An empty layer must end right after its count, and any trailing byte is rejected.
            require(input.read() < 0)
            return persistentListOf()
        }
        val bytes: ByteBuffer = if (count >= MappedLayerThreshold) {
            // 大图层先复制到临时文件，再以只读方式映射。
            val file = File.createTempFile("trace-ink-", ".bin")
            try {
                file.outputStream().buffered().use { copyEntry(input, it) }
                RandomAccessFile(file, "r").use { random ->
                    require(random.length() >= RecordHeader)
                    random.channel.map(FileChannel.MapMode.READ_ONLY, 0L, random.length())
                }
            } finally {
                // 映射建立后即可删除临时文件。
                file.delete()
            }
        } else {
            ByteBuffer.wrap(input.readBounded(24 * 1024 * 1024))
        }
        val offsets = IntArray(count)
        var position = 0
        var hasErasers = false
        repeat(count) { index ->
            require(position <= bytes.limit() - RecordHeader)
            val payloadBytes = bytes.getInt(position)
            require(payloadBytes in 28..(bytes.limit() - position - RecordHeader))
            repeat(4) {
                // abs(x) <= Float.MAX_VALUE is false for NaN and for both infinities, so
                // non-finite bounds are rejected.
                require(kotlin.math.abs(bytes.getFloat(position + 4 + it * 4)) <= Float.MAX_VALUE)
            }
            val recordPayload = position + RecordHeader
            val recordEnd = recordPayload + payloadBytes
            offsets[index] = position
            // A duplicate limited to this record lets validate use relative reads without moving
            // the shared buffer, and reading past the record throws.
            val payload = bytes.duplicate()
            payload.position(recordPayload)
            payload.limit(recordEnd)
            // This absolute read peeks at the brush index without advancing, because validate
            // reads it again.
            val brushIndex = payload.getInt(payload.position())
            hasErasers = hasErasers || brushIndex == brushes.indexOf(DrawingBrush.Eraser)
            validate(payload)
            // The declared payload length must equal the bytes the fields actually used.
            require(!payload.hasRemaining())
            position = recordEnd
        }
        // Every byte must belong to a record, so trailing data fails the read.
        require(position == bytes.limit())
        val ordered = StoredStrokes(bytes.asReadOnlyBuffer(), offsets, hasErasers)
        // Small layers are decoded into a persistent list at once; large ones stay lazy, so only
        // the strokes that are indexed get built.
        return if (count < MappedLayerThreshold) ordered.toPersistentList() else ordered
    }

    private fun validate(payload: ByteBuffer) {
        val brushIndex = payload.getInt()
        require(brushIndex in 0 until brushes.size)
        payload.readWidth()
        payload.getInt()
        payload.getInt()
        payload.validatePoints()
        // The mask count is capped at 100,000. Each mask is a width, a version and its points, in
        // the same order write uses.
        repeat(payload.count(100_000)) {
            payload.readWidth()
            payload.getInt()
            payload.validatePoints()
        }
        val fillLength = payload.count(33_554_432)
        require(fillLength % 4 == 0)
        if (fillLength > 0) {
            payload.finiteFloat()
            payload.finiteFloat()
            // Checking the size before the loop makes an oversized count fail here rather than
            // partway through.
            require(fillLength.toLong() * 4L <= payload.remaining())
            repeat(fillLength / 4) {
                val bitmapLeft = payload.getInt()
                val bitmapTop = payload.getInt()
                val bitmapRight = payload.getInt()
                val bitmapBottom = payload.getInt()
                // Each group of four ints is a left, top, right, bottom rectangle with positive
                // width and height, within 0..16,384.
                require(bitmapLeft in 0 until bitmapRight && bitmapTop in 0 until bitmapBottom)
                require(bitmapRight <= 16_384 && bitmapBottom <= 16_384)
            }
        }
    }

    private fun ByteBuffer.validatePoints() {
        val count = count(MaxStrokes)
        // The total size is checked up front, so a huge claimed point count is rejected before any
        // iteration.
        require(count.toLong() * PointBytes <= remaining())
        repeat(count) {
            finiteFloat()
            finiteFloat()
            finiteFloat()
            // The event time is a raw long and is not range-checked.
            getLong()
            finiteFloat()
            finiteFloat()
            finiteFloat()
        }
    }

    private fun copyEntry(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(64 * 1024)
        var copied = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return
            copied += read
            // This fails once more than 512 MiB have been copied, before the chunk that crossed
            // the limit is written.
            require(copied <= MaxLayerBytes)
            output.write(buffer, 0, read)
        }
    }

    /**
     * Reads a length int and requires it to be in 0..max, so negative counts fail.
     */
    private fun ByteBuffer.count(max: Int) = getInt().also { require(it in 0..max) }

    private fun ByteBuffer.finiteFloat() = getFloat().also { require(kotlin.math.abs(it) <= Float.MAX_VALUE) }

    /**
     * A width must be finite and within 0.01..2048.
     */
    private fun ByteBuffer.readWidth() = finiteFloat().also { require(it in 0.01f..2048f) }

    private fun DataOutputStream.points(points: List<StrokePoint>) {
        writeInt(points.size)
        points.forEach { point ->
            writeFloat(point.x)
            writeFloat(point.y)
            writeFloat(point.pressure)
            writeLong(point.eventTimeMillis)
            writeFloat(point.orientation)
            writeFloat(point.tilt)
            writeFloat(point.contactSize)
        }
    }

    /**
     * Holds the checked buffer and the start offset of each record. get builds a new snapshot on
     * every call, so repeated gets return distinct objects.
     */
    class StoredStrokes(
        private val bytes: ByteBuffer,
        private val offsets: IntArray,
        val hasErasers: Boolean,
    ) : AbstractList<StrokeSnapshot>(), RandomAccess {
        override val size: Int get() = offsets.size

        override fun get(index: Int): StrokeSnapshot {
            val payload = bytes.duplicate()
            payload.position(offsets[index] + RecordHeader)
            // This relies on read having already checked the index and layout, so none of the
            // checks are repeated here.
            val brush = brushes[payload.getInt()]
            val lineWidth = payload.getFloat()
            val colorArgb = payload.getInt()
            val version = payload.getInt()
            val points = payload.points()
            val masks = List(payload.getInt()) {
                val width = payload.getFloat()
                val maskVersion = payload.getInt()
                StrokeMask(width, payload.points(), maskVersion)
            }
            val fill = payload.getInt().takeIf { it != 0 }?.let { count ->
                val offsetX = payload.getFloat()
                val offsetY = payload.getFloat()
                FilledArea(IntArray(count) { payload.getInt() }, offsetX, offsetY)
            }
            // The bounds are taken from the record header rather than recomputed from the points.
            return StrokeSnapshot(brush, lineWidth, colorArgb, points, version, masks, fill).apply {
                val first = offsets[index]
                storedBounds = InkBounds(
                    bytes.getFloat(first + 4),
                    bytes.getFloat(first + 8),
                    bytes.getFloat(first + 12),
                    bytes.getFloat(first + 16),
                )
            }
        }

        fun intersects(index: Int, clip: InkBounds): Boolean {
            val offset = offsets[index]
            // The comparisons are strict: a stroke whose right edge equals clip.left, for example
            // 10 and 10, does not intersect.
            return bytes.getFloat(offset + 4) < clip.right &&
                bytes.getFloat(offset + 12) > clip.left &&
                bytes.getFloat(offset + 8) < clip.bottom &&
                bytes.getFloat(offset + 16) > clip.top
        }

        /**
         * Copies from the buffer's position to its limit. That covers every record but not the
         * stroke count, which write emits itself.
         */
        fun copyRecordsTo(target: OutputStream) {
            val records = bytes.duplicate()
            val buffer = ByteArray(64 * 1024)
            while (records.hasRemaining()) {
                val count = minOf(buffer.size, records.remaining())
                records.get(buffer, 0, count)
                target.write(buffer, 0, count)
            }
        }

        private fun ByteBuffer.points(): List<StrokePoint> {
            val count = int
            val first = position()
            // Skips past the points so the next field can be read, while the points themselves are
            // viewed in place.
            position(first + count * PointBytes)
            // SavedPoints reads the class buffer with absolute gets, so this duplicate's position
            // does not affect it.
            return if (count == 0) emptyList() else SavedPoints(bytes, first, count)
        }
    }

    private class SavedPoints(
        private val bytes: ByteBuffer,
        private val first: Int,
        override val size: Int,
    ) : AbstractList<StrokePoint>(), RandomAccess {
        override fun get(index: Int): StrokePoint {
            if (index < 0 || index >= size) throw IndexOutOfBoundsException(index)
            // Offsets within a point: x at 0, y at 4, pressure at 8, time at 12..19, orientation
            // at 20, tilt at 24 and contact size at 28.
            val offset = first + index * PointBytes
            return StrokePoint(
                bytes.getFloat(offset),
                bytes.getFloat(offset + 4),
                bytes.getFloat(offset + 8),
                bytes.getLong(offset + 12),
                bytes.getFloat(offset + 20),
                bytes.getFloat(offset + 24),
                bytes.getFloat(offset + 28),
            )
        }
    }
}
