/*
 * Jumps the pager to index without animation, suspending until the jump completes.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.pager.PagerState

suspend fun scrollAtlasPagerToPage(pager: PagerState, index: Int) {
    pager.scrollToPage(index)
}
