/*
 * Fixed string tags naming the trace picker's three pane kinds.
 */
package org.melvovik.drawcomic

object TracePickerPaneKind {
    const val DocumentLibrary = "documentLibrary"
    const val Workspace = "workspace"
    const val TraceLibrary = "traceLibrary"
}
