/*
 * A semantics block that sets the given label as the node's content description, which
 * accessibility services read for that element.
 */
package org.melvovik.drawcomic

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class LabelSemantics(
    private val label: String,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = label
    }
}
