package org.melvovik.drawcomic

/** Where an export lands. */
internal enum class OutputDestination {
    /** Handed to the system share sheet. */
    Share,

    /** Saved to a location the user picks. */
    Files,

    /** Copied into the system photo library. */
    Photos,
}
