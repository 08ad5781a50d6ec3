/*
 * Reports a layer row's accessibility selected state: while editing is on it follows the row's
 * checked flag, otherwise whether the layer is active.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected

class LayerSelectedSemantics(

    private val checked: Boolean,

    private val active: Boolean,

    private val editing: MutableState<Boolean>,

) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.selected = if (editing.value) checked else active
    }
}
