/*
 * Lists canvas size presets, each labelled by a string resource; the fixed presets carry a pixel
 * size, while Screen, Current and Custom leave size null.
 */
package org.melvovik.drawcomic

import androidx.annotation.StringRes
import androidx.compose.ui.unit.IntSize

internal enum class CanvasPreset(@param:StringRes val nameRes: Int, val size: IntSize? = null) {
    Screen(R.string.canvas_preset_screen),
    Current(R.string.canvas_preset_current),
    UltraHD(R.string.canvas_preset_4k, IntSize(2160, 3840)),
    Square(R.string.canvas_preset_square, IntSize(2048, 2048)),
    Phone(R.string.canvas_preset_phone, IntSize(1080, 1920)),
    A4(R.string.canvas_preset_a4, IntSize(2480, 3508)),
    Custom(R.string.canvas_preset_custom)
}
