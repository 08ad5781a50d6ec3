/*
 * Holds reusable Compose slot contents (icons, labels and no-op rows) as values on a singleton, so
 * each lambda is created once and shared by every caller.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal object TraceReadersSingletons {

  /**
   * A no-op row slot; emptyRowBlockB is an identical but separate instance.
   */
  val emptyRowBlockA: @Composable RowScope.() -> Unit = {}

  val emptyRowBlockB: @Composable RowScope.() -> Unit = {}

  /**
   * The icon has a null content description because the text beside it already carries the label;
   * long labels wrap to two lines and are then ellipsized.
   */
  val traceIconLabel: @Composable RowScope.() -> Unit = {
    Icon(
      Icons.Outlined.Layers,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(
      stringResource(R.string.story_library_use_as_trace),
      overflow = TextOverflow.Ellipsis,
      maxLines = 2,
    )
  }

  val proUserText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.pro_user))
  }

  /**
   * Unlike the row slots, this takes no RowScope, so it fits any slot; the padding adds 5dp around
   * the 16dp icon.
   */
  val lockIcon: @Composable () -> Unit = {
    Icon(
      Icons.Outlined.Lock,
      contentDescription = stringResource(R.string.pro_user),
      modifier = Modifier
        .padding(5.dp)
        .size(16.dp),
    )
  }

  val proUserBadge: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.pro_user))
  }

  /**
   * Same label as traceIconLabel, but with no icon and no line limit.
   */
  val traceTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.story_library_use_as_trace))
  }
}
