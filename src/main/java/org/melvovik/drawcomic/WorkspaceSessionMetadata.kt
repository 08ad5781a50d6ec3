/*
 * Groups the saved workspace session state: selection ids, raw-value strings, and optional
 * corner-reference and viewport snapshots.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.drawing.CanvasViewportSnapshot
import org.melvovik.drawcomic.model.CornerReferenceLayoutSnapshot

/**
 * Null fields mean that state is absent, such as no selected template.
 */
internal data class WorkspaceSessionMetadata(
    val selectedTemplateId: String?,
    val usesImportedReferenceImage: Boolean,
    val importedReferenceLabel: String?,
    val selectedCategoryRawValue: String,
    val activePickerPaneRawValue: String?,
    val activeTraceLibraryId: String?,
    val referenceModeRawValue: String,
    val cornerReferenceLayout: CornerReferenceLayoutSnapshot?,
    val viewportSnapshot: CanvasViewportSnapshot?,
)
