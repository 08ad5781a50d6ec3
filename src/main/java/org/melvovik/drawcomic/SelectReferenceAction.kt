/*
 * Binds a reference to a selection callback to give a no-argument click handler.
 */
package org.melvovik.drawcomic

internal class SelectReferenceAction(
    private val onSelect: (ArtworkReference) -> Unit,
    private val reference: ArtworkReference,
) : () -> Unit {
    override fun invoke() = onSelect(reference)
}
