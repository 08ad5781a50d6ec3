/*
 * Holds fill settings. source takes one of the companion's string constants and defaults to
 * Visible; tolerance defaults to 10 and gap to 0.
 */
package org.melvovik.drawcomic.drawing

data class FillOptions(
    val source: String = Visible,
    val reference: Boolean = false,
    val tolerance: Int = 10,
    val gap: Int = 0,
) {
    companion object {
        const val Active = "active"
        const val Visible = "visible"
    }
}
