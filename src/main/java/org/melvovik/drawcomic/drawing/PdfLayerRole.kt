/*
 * Kinds of content a PdfLayer's bytes may represent.
 */
package org.melvovik.drawcomic.drawing

enum class PdfLayerRole { Page, Image, Paths }
