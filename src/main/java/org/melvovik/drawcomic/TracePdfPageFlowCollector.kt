/*
 * Forwards each emitted page to the callback currently held in Compose state; a null callback is
 * skipped.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

class TracePdfPageFlowCollector(
    private val onPageChanged: State<((Int) -> Unit)?>,
) : FlowCollector<Int> {
    override suspend fun emit(page: Int) {
        onPageChanged.value?.invoke(page)
    }
}
