/*
 * Defines how a reference image is shown: each mode has a stored string key and a title string
 * resource, with lookup by key and a toggle.
 */
package org.melvovik.drawcomic.model

import androidx.annotation.StringRes
import org.melvovik.drawcomic.R

enum class ReferenceDisplayMode(
    val rawValue: String,
    @StringRes val titleRes: Int,
) {
    Background("background", R.string.reference_mode_background),
    Corner("corner", R.string.reference_mode_corner),
    Hidden("hidden", R.string.reference_mode_hidden);

    /**
     * Toggles only between Background and Corner, so Hidden also moves to Background.
     */
    fun next(): ReferenceDisplayMode = if (this == Background) Corner else Background

    companion object {
        fun fromRawValue(rawValue: String?): ReferenceDisplayMode? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
