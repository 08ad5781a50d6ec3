/*
 * Closes the given PDF import source when its DisposableEffect is disposed.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.DisposableEffectResult

internal class PdfSourceDisposable(private val source: PdfImportSource) : DisposableEffectResult {
    override fun dispose() {
        source.close()
    }
}
