/*
 * Renders the layers below and above the active layer into cached bitmaps off the main thread, so
 * a canvas can draw them around the live layer. update rebuilds a low-resolution overview of the
 * whole drawing when the set of layers changes, and asks for a sharper detail render of the
 * visible clip. Both renders run on Dispatchers.Default and are kept only if generation has not
 * changed meanwhile; then invalidate is called. draw uses the detail plane when it covers the clip
 * and falls back to the overview. interruptDetail and discard cancel pending work.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CanvasBackdrop(
  private val scope: CoroutineScope,
  private val invalidate: () -> Unit,
) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

  private var stack: Stack? = null
  /**
   * Bumped on every stack change; jobs capture it and drop results rendered for an older stack.
   */
  private var generation = 0

  private var overview: Frame? = null
  private var overviewJob: Job? = null
  private var detail: Frame? = null
  private var detailJob: Job? = null
  /**
   * The last clip and scale asked for, so an identical repeat request starts no new render.
   */
  private var detailRequest: Pair<InkBounds, Float>? = null

  fun update(drawing: DrawingDocumentSnapshot, clip: InkBounds?, zoom: Float) {
    // Visible, non-empty layers split around the active layer.
    val activeIndex = drawing.layers.indexOfFirst { it.id == drawing.activeLayerId }
    val next =
      Stack(
        below =
          drawing.layers.take(activeIndex).filter {
            it.visible && it.opacity > 0f && it.hasContent
          },
        above =
          drawing.layers.drop(activeIndex + 1).filter {
            it.visible && it.opacity > 0f && it.hasContent
          },
      )
    // Stack is a data class, so this compares both layer lists element by element; equal stacks
    // keep their cached frames.
    if (next != stack) {
      stack = next
      generation += 1
      overviewJob?.cancel()
      detailJob?.cancel()
      overview = null
      detail = null
      detailRequest = null
      val expected = generation
      if (next.below.isNotEmpty() || next.above.isNotEmpty()) {
        overviewJob =
          scope.launch {
            val bounds = InkBounds(0f, 0f, drawing.width.toFloat(), drawing.height.toFloat())
            // Caps the longest edge: a 4000x3000 drawing gets scale 1152/4000 = 0.288, an overview
            // of 1152x864.
            val scale = min(1f, OVERVIEW_MAX_EDGE / max(drawing.width, drawing.height))
            val rendered =
              withContext(Dispatchers.Default) { render(drawing, next, bounds, scale) }
            if (expected == generation) {
              overview = rendered
              invalidate()
            }
          }
      }
    }
    // Runs on every update with a clip, even when the stack is unchanged; requestDetail skips
    // repeats.
    if (clip != null && (next.below.isNotEmpty() || next.above.isNotEmpty())) {
      requestDetail(drawing, next, clip, zoom)
    }
  }

  private fun requestDetail(
    drawing: DrawingDocumentSnapshot,
    stack: Stack,
    clip: InkBounds,
    zoom: Float,
  ) {
    val edge = max(clip.right - clip.left, clip.bottom - clip.top)
    // Never sharper than the zoom, and the longest edge stays within 1872 px: a 1000-wide clip at
    // zoom 3 gets min(3, 1.872) = 1.872.
    val scale = min(zoom, DETAIL_MAX_EDGE / edge)
    val request = clip to scale
    if (request == detailRequest) return
    detailRequest = request
    detailJob?.cancel()
    val expected = generation
    detailJob =
      scope.launch {
        val rendered =
          withContext(Dispatchers.Default) { render(drawing, stack, clip, scale) }
        if (expected == generation) {
          detail = rendered
          invalidate()
        }
      }
  }

  private suspend fun render(
    drawing: DrawingDocumentSnapshot,
    stack: Stack,
    clip: InkBounds,
    scale: Float,
  ): Frame {
    // Rounds up so the bitmap covers the whole clip, with at least 1 pixel per side.
    val width = ceil((clip.right - clip.left) * scale).toInt().coerceAtLeast(1)
    val height = ceil((clip.bottom - clip.top) * scale).toInt().coerceAtLeast(1)
    val context = coroutineContext
    val painter = ArtworkPainter(drawing)
    val below = renderPlane(width, height, scale, clip, painter, context, stack.below)
    // If the above pass fails or is cancelled, the below bitmap is recycled before rethrowing.
    try {
      val above = renderPlane(width, height, scale, clip, painter, context, stack.above)
      return Frame(below, above)
    } catch (e: Throwable) {
      below?.bitmap?.recycle()
      throw e
    }
  }

  private fun renderPlane(
    width: Int,
    height: Int,
    scale: Float,
    clip: InkBounds,
    painter: ArtworkPainter,
    context: CoroutineContext,
    layers: List<DrawingLayer>,
  ): Plane? {
    if (layers.isEmpty()) return null
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    try {
      val canvas = Canvas(bitmap)
      canvas.scale(scale, scale)
      canvas.translate(-clip.left, -clip.top)
      // The callback throws once the job is cancelled, which lands in the catch below and frees
      // the bitmap.
      painter.drawLayers(canvas, layers, clip) { context.ensureActive() }
      // Bounds are in drawing coordinates and can reach slightly past the clip because width and
      // height were rounded up.
      return Plane(
        bitmap,
        RectF(clip.left, clip.top, clip.left + width / scale, clip.top + height / scale),
      )
    } catch (e: Throwable) {
      bitmap.recycle()
      throw e
    }
  }

  fun draw(canvas: Canvas, above: Boolean, clip: InkBounds) {
    val preferred = if (above) detail?.above else detail?.below
    val fallback = if (above) overview?.above else overview?.below
    // The detail plane wins when it covers the clip; otherwise the overview is used if present.
    val frame =
      if (
        preferred != null &&
          preferred.bounds.left <= clip.left &&
          preferred.bounds.top <= clip.top &&
          preferred.bounds.right >= clip.right &&
          preferred.bounds.bottom >= clip.bottom
      ) {
        preferred
      } else fallback ?: preferred ?: return
    // The bitmap is stretched from its pixel size back into its drawing-space bounds.
    canvas.drawBitmap(frame.bitmap, null, frame.bounds, paint)
  }

  fun interruptDetail() {
    // Only an unfinished render forgets its request, so the same clip can be asked for again; a
    // finished detail keeps it and repeats stay skipped.
    if (detailJob?.isActive == true) detailRequest = null
    detailJob?.cancel()
  }

  fun discard() {
    overviewJob?.cancel()
    detailJob?.cancel()
    // With stack null, the next update sees a changed stack and rebuilds the overview.
    stack = null
    overview = null
    detail = null
    detailRequest = null
  }

  private data class Stack(val below: List<DrawingLayer>, val above: List<DrawingLayer>)

  private class Frame(val below: Plane?, val above: Plane?)

  private class Plane(val bitmap: Bitmap, val bounds: RectF)

  private companion object {
    const val OVERVIEW_MAX_EDGE = 1152f
    const val DETAIL_MAX_EDGE = 1872f
  }
}
