/*
 * Turns trace templates into atlas pager pages and connects the pager's index-based callbacks back
 * to those templates. Each page is locked unless its template is free or pro is unlocked. For each
 * shown page, a launched effect runs traceReaderEffect with that page and its direction.
 * Thumbnails come from rememberTraceBitmap, with a size chosen from the page's load and lock
 * state.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.melvovik.drawcomic.data.TraceImageSize
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.TraceTemplate

// Atlas reader screen: builds the page list, wires its callbacks and thumbnails,
// and hands them to the pager.
@Composable
fun TraceAtlasReader(
  pages: List<TraceTemplate>,
  configuration: TraceDrawingKitConfiguration,
  isProUnlocked: Boolean,
  modifier: Modifier = Modifier,
  initialPage: Int = 0,
  onPageChanged: ((Int) -> Unit)? = null,
  onUseAsTrace: ((TraceTemplate, Bitmap) -> Unit)? = null,
  onLockedPage: ((TraceTemplate) -> Unit)? = null,
  title: String = stringResource(R.string.trace_library_title),
  onBack: (() -> Unit)? = null,
  navigationActions: @Composable RowScope.() -> Unit = {},
  imageRetryRequestedAt: Long = 0L,
) {
  // Keyed on pages and isProUnlocked, so unlocking pro rebuilds the list with every locked flag
  // cleared.
  val readerPages = remember(pages, isProUnlocked) {
    pages.map { AtlasPage(it.id, it.title, it.prompt, locked = !it.isFree && !isProUnlocked) }
  }
  // Composition locals are read here because they cannot be read inside the LaunchedEffect
  // coroutine.
  val context = LocalContext.current.applicationContext
  val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
  // readerPages is a map over pages, so index page points to the same template in both lists,
  // which the wrappers below rely on.
  AtlasPager(
    pages = readerPages,
    title = title,
    modifier = modifier,
    initialPage = initialPage,
    onBack = onBack,
    onPageChanged = onPageChanged,
    onUseAsTrace = onUseAsTrace?.let { callback -> remember(callback, pages) { { page, bitmap -> callback(pages[page], bitmap) } } },
    onLockedPage = onLockedPage?.let { callback -> remember(callback, pages) { { page -> callback(pages[page]) } } },
    navigationActions = navigationActions,
    isProUnlocked = true,
    pageContent = { page, direction ->
      LaunchedEffect(
        page,
        direction,
        pages,
        configuration,
        isProUnlocked,
        lifecycleOwner,
      ) {
        // Any change in page, direction, pages, configuration, pro state or lifecycle cancels this
        // run and starts a new one.
        traceReaderEffect(
          lifecycle = lifecycleOwner,
          context = context,
          pages = pages,
          configuration = configuration,
          page = page,
          direction = direction,
          isProUnlocked = isProUnlocked,
        )
      }
    },
    pageThumbnail = { page, loaded ->
      rememberTraceBitmap(
        pages[page],
        configuration,
        when {
          // A page that is not yet loaded requests the Original size, ahead of the lock check.
          !loaded -> TraceImageSize.Original
          // Loaded pages get LockedThumbnail when locked and Thumbnail otherwise.
          readerPages[page].locked -> TraceImageSize.LockedThumbnail
          else -> TraceImageSize.Thumbnail
        },
        imageRetryRequestedAt,
      )
    },
  )
}
