package org.melvovik.drawcomic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Each lambda is built once with the object, so every caller and recomposition gets the same
 * instance.
 */
internal object PaletteViewsSingletons {

  val editPaletteIcon: @Composable () -> Unit = {
    DrawingIcon(
      R.drawable.nav_sliders,
      contentDescription = stringResource(R.string.sheet_edit_palette),
    )
  }

  val addColorContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.palette_add_color))
    MenuIndicator(R.drawable.nav_plus)
  }
}
