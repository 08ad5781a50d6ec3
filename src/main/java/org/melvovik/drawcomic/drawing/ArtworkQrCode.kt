/*
 * Encodes a website string as a QR matrix once, places it in the bottom-right corner of a width ×
 * height page, and paints it into a horizontal slice of that page. The slice starts at yOffset and
 * is height pixels tall. Rows outside the slice are skipped, so the code can be drawn across
 * several slices.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

internal class ArtworkQrCode(website: String, width: Int, height: Int) {

    private val code: BitMatrix = QRCodeWriter().encode(
        website,
        BarcodeFormat.QR_CODE,
        0,
        0,
        mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 4)
    )

    /**
     * Each module is a fifth of the shorter side divided by the matrix width, with a minimum of 1
     * pixel. For example, a 1000-pixel side and a 29-module matrix give 200 / 29 = 6.
     */
    private val moduleSize = (minOf(width, height) / 5 / code.width).coerceAtLeast(1)

    private val size = code.width * moduleSize

    /**
     * The margin is 1/50 of the shorter side with a minimum of 4. It never exceeds the space left
     * beside the code.
     */
    private val margin = minOf(
        (minOf(width, height) / 50).coerceAtLeast(4),
        (minOf(width, height) - size).coerceAtLeast(0)
    )

    private val left = width - margin - size

    private val top = height - margin - size

    private val paint = Paint()

    fun draw(canvas: Canvas, yOffset: Int, height: Int) {

        // The draw method's height parameter is the slice height and shadows the page height.
        // Subtracting yOffset turns page coordinates into slice coordinates.
        val originY = top - yOffset

        if (originY >= height || originY + size <= 0) return

        // A white square is painted under the whole matrix, so only dark modules need to be drawn
        // on top.
        paint.color = Color.WHITE

        canvas.drawRect(
            left.toFloat(),

            originY.toFloat(),
            (left + size).toFloat(),

            (originY + size).toFloat(),

            paint
        )

        paint.color = Color.BLACK

        for (row in 0 until code.height) {

            val top = originY + row * moduleSize

            if (top >= height || top + moduleSize <= 0) continue

            for (column in 0 until code.width) {

                if (!code.get(column, row)) continue

                val left = left + column * moduleSize

                canvas.drawRect(left.toFloat(), top.toFloat(), left + moduleSize.toFloat(), top + moduleSize.toFloat(), paint)

            }

        }

    }

}
