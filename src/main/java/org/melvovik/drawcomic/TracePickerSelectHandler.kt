/*
 * Wraps the picker's select call as a function value that holds the context and selection state,
 * so callers pass only the chosen catalog selection.
 */
package org.melvovik.drawcomic

import android.content.Context

import androidx.compose.runtime.MutableState

internal class TracePickerSelectHandler(
    private val context: Context,
    private val selection: MutableState<CatalogSelection>
) : (CatalogSelection) -> Unit {
    override fun invoke(catalogSelection: CatalogSelection) {
        context.tracePickerSelect(selection, catalogSelection)
    }
}
