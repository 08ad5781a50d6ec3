/*
 * Builds pane keys for the trace picker and chooses the first pane to show. A requested workspace
 * or listed library wins if it is valid. Otherwise the workspace is chosen, then the first trace
 * library, then the first document library, then the workspace key.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration

internal object TracePickerPaneKey {
    const val Workspace = "workspace"

    fun traceLibrary(id: String): String = "traceLibrary:$id"

    fun documentLibrary(id: String): String = "documentLibrary:$id"

    fun resolveInitial(
        kind: String?,
        libraryId: String?,
        hasWorkspace: Boolean,
        traceLibraries: List<TraceDrawingCatalogConfiguration>,
        documentLibraries: List<TraceDrawingCatalogConfiguration>,
    ): String {
        if (kind == Workspace && hasWorkspace) return Workspace
        // A library id missing from its list is ignored: kind traceLibrary with absent id x, no
        // workspace and trace libraries [b] gives traceLibrary:b.
        if (kind == "traceLibrary" && libraryId != null &&
            traceLibraries.any { it.id == libraryId }
        ) {
            return traceLibrary(libraryId)
        }
        if (kind == "documentLibrary" && libraryId != null &&
            documentLibraries.any { it.id == libraryId }
        ) {
            return documentLibrary(libraryId)
        }
        if (hasWorkspace) return Workspace
        traceLibraries.firstOrNull()?.let { return traceLibrary(it.id) }
        documentLibraries.firstOrNull()?.let { return documentLibrary(it.id) }
        // Returned even when hasWorkspace is false and both lists are empty.
        return Workspace
    }
}
