/*
 * Groups the workspace selections, picker pane, reference display, drawing and viewport into one
 * immutable value.
 */
package org.melvovik.drawcomic.model

import org.melvovik.drawcomic.drawing.CanvasViewportSnapshot
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot

/**
 * Only category and reference mode are required; the other six fields are nullable and may be
 * absent.
 */
data class WorkspaceSessionRestorePayload(
    val selectedCategory: TraceCategory,
    val selectedTemplate: TraceTemplate?,
    val activePickerPaneKind: String?,
    val activePickerPaneLibraryId: String?,
    val referenceMode: ReferenceDisplayMode,
    val cornerReferenceLayout: CornerReferenceLayoutSnapshot?,
    val drawing: DrawingDocumentSnapshot?,
    val viewportSnapshot: CanvasViewportSnapshot?,
)
