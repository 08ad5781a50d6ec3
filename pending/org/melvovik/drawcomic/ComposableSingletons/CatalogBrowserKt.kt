package org.melvovik.drawcomic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Each lambda here captures no state, so one shared instance serves every call site and stays
 * equal across recompositions.
 */
object `ComposableSingletons$CatalogBrowserKt` {
  /**
   * The RowScope receiver fits row-content slots. The next value shows the same text where no
   * receiver is expected.
   */
  internal val `lambda$_280940948`: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(text = stringResource(R.string.trace_library_refresh_now))
    }

  internal val `lambda$_1776790236`: @Composable () -> Unit =
    @Composable
    {
      Text(text = stringResource(R.string.trace_library_refresh_now))
    }

  internal val `lambda$2090673293`: @Composable () -> Unit =
    @Composable
    {
      Text(text = stringResource(R.string.trace_library_auto_refresh))
    }

  internal val `lambda$_991841734`: @Composable () -> Unit =
    @Composable
    {
      // contentDescription gives screen readers a label for this icon-only control.
      Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription =
          stringResource(R.string.trace_library_back))
    }

  internal val `lambda$_333519572`: @Composable () -> Unit =
    @Composable
    {
      Icon(imageVector = Icons.Outlined.MoreHoriz, contentDescription =
          stringResource(R.string.tool_settings))
    }
}
