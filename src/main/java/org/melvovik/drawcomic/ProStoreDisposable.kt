/*
 * Compose disposable result that disposes the pro access store when the effect leaves composition.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.DisposableEffectResult
import org.melvovik.drawcomic.store.ProAccessStore

internal class ProStoreDisposable(private val proStore: ProAccessStore) : DisposableEffectResult {
    override fun dispose() {
        proStore.dispose()
    }
}
