/*
 * Shared Compose colors in ARGB form; the leading FF alpha byte makes each fully opaque.
 */
package org.melvovik.drawcomic.ui.theme

import androidx.compose.ui.graphics.Color

val AccentBlue = Color(0xFF0A84FF)
val CanvasBackgroundTop = Color(0xFFF2F2F7)
val CanvasBackgroundBottom = Color(0xFFF7F7FA)
val SecondaryFill = Color(0xFFF0F0F3)
val SelectedRing = Color(0xFFFF9500)
