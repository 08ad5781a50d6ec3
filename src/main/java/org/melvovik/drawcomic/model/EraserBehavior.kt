/*
 * Two eraser modes, whole-stroke or partial, each tied to a title string resource.
 */
package org.melvovik.drawcomic.model

import androidx.annotation.StringRes
import org.melvovik.drawcomic.R

enum class EraserBehavior(@param:StringRes val titleRes: Int) {
    WholeStroke(R.string.settings_eraser_whole_stroke),
    Partial(R.string.settings_eraser_partial),
}
