package org.melvovik.drawcomic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

/**
 * These hold stateless composable content as fixed values. Nothing inside reads outside state, so
 * recomposition reuses the same instance.
 */
object DrawComicAppSingletons {
  internal val closeText: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(text = stringResource(R.string.close))
    }

  internal val backIcon: @Composable () -> Unit =
    @Composable
    {
      // This loads a drawable resource, while the next lambda uses a library vector. Both announce
      // the close label.
      Icon(painter = painterResource(R.drawable.ic_back_ios_new), contentDescription =
          stringResource(R.string.close))
    }

  internal val closeIcon: @Composable () -> Unit =
    @Composable
    {
      Icon(imageVector = Icons.Filled.Close, contentDescription = stringResource(R.string.close))
    }

  /**
   * The RowScope receiver lets these texts go straight into row-content slots.
   */
  internal val applyText: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(text = stringResource(R.string.apply))
    }

  internal val backText: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(text = stringResource(R.string.trace_library_back))
    }

  internal val restoreText: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(text = stringResource(R.string.iap_restore))
    }

  internal val exportFailedTitle: @Composable () -> Unit =
    @Composable
    {
      Text(text = stringResource(R.string.export_failed_title))
    }

  internal val exportFailedMessage: @Composable () -> Unit =
    @Composable
    {
      Text(text = stringResource(R.string.export_failed_message))
    }
}
