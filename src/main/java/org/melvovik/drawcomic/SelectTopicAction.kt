/*
 * A no-argument callback that marks its topic as active and reports the choice as a
 * CatalogSelection of pane, the parent configuration's id and the topic id.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.MutableState
import org.melvovik.drawcomic.model.CatalogTopic
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration

internal class SelectTopicAction(
    private val item: CatalogTopic,
    private val onSelection: (CatalogSelection) -> Unit,
    private val pane: String,
    private val parent: TraceDrawingCatalogConfiguration,
    private val activeTopicId: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        selectTopic()
    }

    private fun selectTopic() {
        // The active id is written before onSelection runs, so any read of that state inside the
        // callback already sees this topic.
        activeTopicId.value = item.id
        onSelection.invoke(
            CatalogSelection(
                pane,
                parent.id,
                item.id,
            ),
        )
    }
}
