package org.melvovik.drawcomic

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private const val CHECKERBOARD_CELL_SIZE_DP = 6

fun Modifier.checkerboard(): Modifier = this.drawBehind {
    val cellSize = CHECKERBOARD_CELL_SIZE_DP.dp.toPx()
    // The grey base fills every cell, and the white cells are then painted over it.
    drawRect(color = Color(0xFFEEEEF0))
    // The range is inclusive and rounds down, so a partly filled last row and column are still
    // drawn. For example, 60 dp at 6 dp per cell gives rows 0..10, which is 11 rows, and the last
    // one lies past the edge. The clip on the thumbnail Box trims that overflow.
    for (row in 0..(size.height / cellSize).toInt()) {
        // Odd rows start one cell to the right so the white cells alternate.
        for (column in (row % 2)..(size.width / cellSize).toInt() step 2) {
            drawRect(
                color = Color.White,
                topLeft = Offset(x = column * cellSize, y = row * cellSize),
                size = Size(width = cellSize, height = cellSize),
            )
        }
    }
}
