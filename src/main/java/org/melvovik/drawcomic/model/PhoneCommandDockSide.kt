/*
 * Leading and trailing dock sides, titled by left and right string resources.
 */
package org.melvovik.drawcomic.model

import androidx.annotation.StringRes
import org.melvovik.drawcomic.R

enum class PhoneCommandDockSide(@param:StringRes val titleRes: Int) {
    Leading(R.string.side_left),
    Trailing(R.string.side_right),
}
