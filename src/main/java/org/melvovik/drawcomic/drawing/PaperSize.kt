/*
 * Width and height of a drawing page as floats.
 */
package org.melvovik.drawcomic.drawing

data class PaperSize(
    val width: Float,
    val height: Float
)
