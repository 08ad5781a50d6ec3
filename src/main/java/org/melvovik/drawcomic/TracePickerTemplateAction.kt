/*
 * Builds a no-argument click callback that resets the picker's catalog selection and then reports
 * the chosen template.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

import org.melvovik.drawcomic.model.TraceTemplate

internal class TracePickerTemplateAction(
    private val onTemplateSelected: (TraceTemplate, Bitmap?) -> Unit,
    private val template: TraceTemplate,
    private val context: Context,
    private val selection: MutableState<CatalogSelection>,
) : () -> Unit {
    override fun invoke() {
        context.tracePickerSelect(
            selection,
            CatalogSelection(),
        )
        // The selection is reset before this runs, and this action always passes null as the
        // bitmap.
        onTemplateSelected(template, null)
    }
}
