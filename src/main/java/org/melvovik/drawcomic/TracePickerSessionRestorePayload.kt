/*
 * Holds a restored picker session: the active pane kind and its library id, plus the category and
 * template resolved from storage.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.model.TraceCategory
import org.melvovik.drawcomic.model.TraceTemplate

data class TracePickerSessionRestorePayload(
    val activePaneKind: String?,
    val activePaneLibraryId: String?,
    val selectedCategory: TraceCategory?,
    val selectedTemplate: TraceTemplate?,
)
