/*
 * Enumerates the two PDF rendering choices, Texture and Vector.
 */
package org.melvovik.drawcomic.drawing

enum class PdfRendering { Texture, Vector }
