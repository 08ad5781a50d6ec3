/*
 * Turns a flow of pager page numbers into a move direction and a position callback. The last page
 * seen lives in the shared `previous` ref, and `direction` holds the last step direction as
 * Compose state.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class AtlasPagerPageFlowCollector(
    private val previous: Ref.IntRef,
    private val direction: MutableIntState,
    private val onPositionChanged: State<((Int) -> Unit)?>,
) : FlowCollector<Int> {
    override suspend fun emit(page: Int) {
        // Repeated pages keep the old direction. For example, with previous 5, page 4 gives -1,
        // and page 7 (a jump) gives 1.
        if (page != previous.element) {
            // -1 when stepping back by exactly one page, otherwise treated as forward
            direction.intValue = if (page == previous.element - 1) -1 else 1
            previous.element = page
        }
        // The callback is read fresh on each emission. It fires even when the page is unchanged,
        // and a null callback is skipped.
        onPositionChanged.value?.invoke(page)
    }
}
