/*
 * Compose UI for picking a drawing brush and trying it out. BrushTipPreviewRow shows a brush's tip
 * glyph and title, a sample stroke rendered off the main thread, and a separate "try" link.
 * BrushTipGlyph draws the tip icon with a dot in the current ink color and an optional selection
 * check. BrushTrialPanel opens a full-screen scratch canvas: a TraceCanvasController is attached
 * to the embedded view when the view is created, and is then handed the current brush, width and
 * color on each update. The caller owns what selecting, trying, confirming and closing actually
 * do.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.melvovik.drawcomic.drawing.CanvasImageRenderer
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.StrokePoint
import org.melvovik.drawcomic.drawing.StrokeSnapshot
import org.melvovik.drawcomic.drawing.TraceCanvasController
import org.melvovik.drawcomic.drawing.TraceDrawingCanvasView
import org.melvovik.drawcomic.model.DrawingBrush

@Composable fun BrushTipPreviewRow(brush: DrawingBrush, ink: Int, width: Float, selected: Boolean, onSelect: () -> Unit, onTrial: () -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 50.dp), verticalAlignment = Alignment.CenterVertically) {
        // Remembered per value of selected, so the semantics lambda is rebuilt only when selection
        // flips; it exposes the selected state to accessibility and to tests that look up the tip
        // tag.
        val selectedSemantics: SemanticsPropertyReceiver.() -> Unit = remember(selected) { { this.selected = selected } }
        Row(Modifier.weight(1f).heightIn(min = 48.dp).semantics(properties = selectedSemantics)
            .testTag("brush.tip.${brush.rawValue}").clickable(onClick = onSelect),
            verticalAlignment = Alignment.CenterVertically) {
            BrushTipGlyph(brush = brush, color = ink, selected = selected)
            Text(stringResource(brush.titleRes), Modifier.weight(1f).padding(horizontal = 4.dp),
                style = MaterialTheme.typography.bodyMedium)
            // The render restarts whenever brush, ink or width changes. The value stays null until
            // the first render finishes, so the white preview box is briefly empty.
            val sample by produceState<Bitmap?>(null, brush, ink, width) {
                value = withContext(Dispatchers.Default) {
                    // Sample stroke: a gentle wave whose pressure peaks in the middle
                    val count = 34
                    // Thirty-four points run x from 12 to 108 inside the 120-unit-wide document,
                    // with y waving about 19 by up to 6 units. Pressure is 0.35 at both ends and
                    // peaks at 0.35 + 0.9 = 1.25 when progress is 0.5. Timestamps are 11 apart.
                    val points = List(count) { index ->
                        val progress = index.toFloat() / (count - 1)
                        StrokePoint(12f + progress * 96f, 19f - sin((2.0 * progress - 0.1f) * PI).toFloat() * 6f,
                            0.35f + sin(progress * PI).toFloat() * 0.9f, (index * 11).toLong())
                    }
                    // Scales and clamps the width so the stroke fits the 36-unit-high sample. For
                    // example, width 20 gives Watercolor 7.6, clamped to 7. The same width gives
                    // Airbrush 9.6, which is inside 4..16. Other brushes use the width itself,
                    // clamped to 0.8..19.
                    val sampleWidth = when (brush) {
                        DrawingBrush.Watercolor, DrawingBrush.Crayon -> (width * 0.38f).coerceIn(1.5f, 7f)
                        DrawingBrush.Airbrush -> (width * 0.48f).coerceIn(4f, 16f)
                        else -> width.coerceIn(0.8f, 19f)
                    }
                    // The final argument is 3 for Pencil and 2 for every other brush.
                    val stroke = StrokeSnapshot(brush, sampleWidth, ink, points,
                        if (brush == DrawingBrush.Pencil) 3 else 2)
                    // The document size, 120 by 36, matches the coordinate range the sample points
                    // were built in.
                    CanvasImageRenderer.render(DrawingDocumentSnapshot(listOf(stroke), 120, 36), null, 0f, 240)
                }
            }
            Box(Modifier.width(76.dp).height(29.dp).clip(RoundedCornerShape(5.dp)).background(Color.White),
                contentAlignment = Alignment.TopStart) { sample?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize()) } }
        }
        // A separate clickable from the selection row, so tapping "try" opens the trial without
        // also firing onSelect.
        Row(Modifier.heightIn(min = 48.dp).clickable(onClick = onTrial).testTag("brush.trial.${brush.rawValue}")
            .padding(start = 8.dp, end = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.brush_try), style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline)
            MenuIndicator(tint = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Draws the tip icon in a 44 dp box. Glyph, shadow and color dot share that box.
 */
@Composable fun BrushTipGlyph(brush: DrawingBrush, color: Int, selected: Boolean, withShadow: Boolean = false) {
    Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
        val tip = brushTip(brush)
        val glyph = Modifier.offset(x = (-2).dp).size(36.dp)
        // The shadow copy is drawn first, offset 2 dp, so the black glyph is drawn over it.
        if (withShadow) DrawingIcon(tip, modifier = Modifier.offset(x = 2.dp, y = 2.dp).then(glyph), tint = Color.White)
        DrawingIcon(tip, modifier = glyph, tint = Color.Black)

        // A small dot filled with the ink color, ringed in translucent white, in the bottom-end
        // corner of the glyph box.
        val dotDp = 9.dp
        Box(Modifier.align(Alignment.BottomEnd).padding(end = 3.dp, bottom = 3.dp)
            .size(dotDp)
            .background(Color(color), CircleShape)
            .border(0.75.dp, Color.White.copy(alpha = 0.85f), CircleShape))
        if (selected) SelectionCheck(Modifier.align(Alignment.TopEnd))
    }
}

@Composable fun BrushTrialPanel(brush: DrawingBrush, color: Int, width: Float, onClose: () -> Unit, onConfirm: () -> Unit) {
    // Keyed on brush, so switching brushes creates a fresh controller. Changes of color or width
    // alone keep the same controller.
    val controller = remember(brush) { TraceCanvasController() }
    FullScreenDialog(onClose) {
        Column(Modifier.fillMaxSize().background(drawingPanelBackground), verticalArrangement = Arrangement.Top) {
            DrawingPanelHeader(stringResource(brush.titleRes), onClose) {
                PanelTextAction(stringResource(R.string.artwork_confirm), onConfirm, Modifier.testTag("brush.trial.confirm"))
            }
            Text(stringResource(R.string.brush_try), Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.labelMedium)
            Box(Modifier.weight(1f).fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White), contentAlignment = Alignment.TopStart) {
                // The factory builds the view and attaches it to the controller in one step.
                // Because the factory is remembered per controller, the attach happens on the view
                // created for that controller.
                val factory = remember(controller) {
                    { context: Context -> TraceDrawingCanvasView(context).also(controller::attach) }
                }
                // Rebuilt when brush, width or color changes, so AndroidView re-runs it and the
                // controller receives the new tool. It also runs after the view is first created.
                val update = remember(controller, brush, width, color) {
                    { _: TraceDrawingCanvasView -> controller.applyTool(brush, width, color) }
                }
                AndroidView(factory = factory, update = update,
                    modifier = Modifier.fillMaxSize().testTag("brush.trial.canvas"))
                Surface(Modifier.align(Alignment.TopEnd).padding(8.dp), shape = CircleShape, color = Color.White,
                    shadowElevation = 2.dp) {
                    // Clear is a button pinned over the top-end corner of the canvas and delegates
                    // straight to the controller.
                    PanelIconButton(R.drawable.canvas_trash, stringResource(R.string.command_clear), controller::clear)
                }
            }
        }
    }
}
