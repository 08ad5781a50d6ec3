package org.melvovik.drawcomic

import androidx.compose.ui.text.input.TextFieldValue

import kotlinx.coroutines.CoroutineScope

internal class OpenArtworkAction(private val store: ArtworkStore, private val info: ArtworkInfo, private val
    scope: CoroutineScope, private val busy: Boolean, private val onBusyChange: (Boolean) -> Unit,
    private val renaming: String?, private val onRenamingChange: (String?) -> Unit,
    private val draft: TextFieldValue, private val onDismiss: () -> Unit, private val onError: () ->
    Unit) : () ->
Unit {
    /**
     * Runs openArtwork through perform with closeAfterAction set to true, handing over the shared
     * busy, rename and draft state and both callbacks.
     */
    override fun invoke() {
        perform(
            scope,
            { busy },
            onBusyChange,
            store,
            { renaming },
            onRenamingChange,
            { draft },
            onDismiss,
            onError,
            closeAfterAction = true
        ) { openArtwork(store, info) }
    }
}
