/*
 * Three named export size options; the enum itself carries no dimensions.
 */
package org.melvovik.drawcomic.drawing

enum class ExportSize {
    Standard,
    Original,
    Ultra,
}
