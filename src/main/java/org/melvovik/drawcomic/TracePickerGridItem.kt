/*
 * Builds the content lambda for each lazy-grid slot of trace templates: the index picks a template
 * from items, which becomes a TracePickerCard, locked when the template isn't free and pro isn't
 * unlocked, with a click action built by TracePickerTemplateAction over the shared selection
 * state.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.TraceTemplate

private fun tracePickerGridItem(
    items: List<TraceTemplate>,
    configuration: TraceDrawingKitConfiguration,
    selectedTemplateId: String?,
    isProUnlocked: Boolean,
    thumbnailHeight: Dp,
    context: Context,
    onTemplateSelected: (TraceTemplate, Bitmap?) -> Unit,
    selection: MutableState<CatalogSelection>,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val template = items[index]
    // A template is only highlighted while the workspace pane is shown.
    val isSelected = selection.value.pane == "workspace" && template.id == selectedTemplateId
    val requiresProPreview = !template.isFree && !isProUnlocked
    val onSelect = remember(context, onTemplateSelected, template) {
        // Remembered so recompositions reuse one action per context, callback and template;
        // selection is captured but not a key, so the action keeps the first state object passed.
        TracePickerTemplateAction(onTemplateSelected, template, context, selection)
    }
    TracePickerCard(
        template = template,
        configuration = configuration,
        selected = isSelected,
        locked = requiresProPreview,
        thumbnailHeight = thumbnailHeight,
        onClick = onSelect,
    )
}
