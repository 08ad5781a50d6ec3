/*
 * Renders one trace template from items as a card in a lazy grid, given its index. It decides
 * whether the card is highlighted or locked and wires its click action.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.TraceTemplate

internal class TracePickerSheetItemContent(
    private val items: List<TraceTemplate>,
    private val configuration: TraceDrawingKitConfiguration,
    private val selectedTemplateId: String?,
    private val isProUnlocked: Boolean,
    private val thumbnailHeight: Dp,
    private val context: Context,
    private val onTemplateSelected: (TraceTemplate, Bitmap?) -> Unit,
    private val selectionState: MutableState<CatalogSelection>
) {

    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // index must lie within items, or the list lookup throws.
        val template = items[index]
        // Highlighted only while the selection pane is "workspace" and the id matches
        // selectedTemplateId.
        val selected =
            selectionState.value.pane == "workspace" &&
                template.id == selectedTemplateId
        // Templates that are not free show as locked until isProUnlocked is true.
        val locked = !template.isFree &&
            !isProUnlocked
        // The click action is rebuilt only when context, the callback or the template changes.
        val click = remember(context, onTemplateSelected, template) {
            TracePickerTemplateAction(onTemplateSelected, template, context, selectionState)
        }
        TracePickerCard(
            template = template,
            configuration = configuration,
            selected = selected,
            locked = locked,
            thumbnailHeight = thumbnailHeight,
            onClick = click
        )
    }
}
