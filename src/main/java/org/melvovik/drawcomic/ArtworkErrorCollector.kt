/*
 * Sets the shared Compose flag true on each flow emission to show the artwork error; it never
 * clears the flag.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ArtworkErrorCollector(
    private val isShowingArtworkError: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        isShowingArtworkError.value = true
    }
}
