/*
 * Maps stored text to a library presentation mode.
 */
package org.melvovik.drawcomic.model

enum class TraceLibraryPresentation(val rawValue: String) {
    Trace("trace"),
    Atlas("atlas");

    companion object {
        fun fromRawValue(rawValue: String?): TraceLibraryPresentation {
            // Null or unmatched text, including different letter casing, yields Trace.
            return entries.firstOrNull { it.rawValue == rawValue } ?: Trace
        }
    }
}
