/*
 * Declares an internal integer constant, set to 1, for the drawing package.
 */
package org.melvovik.drawcomic.drawing

internal const val FILLED_ERASER_TAP_VERSION = 1
