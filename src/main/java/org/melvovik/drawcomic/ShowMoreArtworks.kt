/*
 * Raises the visible artwork count by 24 on each call, so 48 becomes 72.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.showMoreArtworks(visibleCount: MutableIntState) {
    visibleCount.intValue = visibleCount.intValue + 24
}
