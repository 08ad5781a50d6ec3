/*
 * Holds a viewport's zoom and center, each as a Double ratio.
 */
package org.melvovik.drawcomic.drawing

data class CanvasViewportSnapshot(
  val zoomScaleRatio: Double,
  val centerXRatio: Double,
  val centerYRatio: Double,
)
