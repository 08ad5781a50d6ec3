/*
 * On disposal, clears the activity's shortcut handler; does nothing when no activity was given.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.DisposableEffectResult

internal class ShortcutHandlerDisposable(private val activity: MainActivity?) : DisposableEffectResult {
    override fun dispose() {
        this.activity?.handleShortcut = null
    }
}
