/*
 * Two export output formats: a PNG image or a PDF.
 */
package org.melvovik.drawcomic.drawing

enum class ExportFormat { Png, Pdf }
