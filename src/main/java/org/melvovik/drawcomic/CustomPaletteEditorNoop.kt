/*
 * A shared callback that does nothing when invoked, for clicks needing no action.
 */
package org.melvovik.drawcomic

object CustomPaletteEditorNoop : () -> Unit {
    override fun invoke() = Unit
}
