/*
 * Unregisters a lifecycle observer from its owner when the Compose effect holding it is disposed,
 * so it stops receiving events.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ForegroundRefreshDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
