package org.melvovik.drawcomic

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import kotlinx.coroutines.CoroutineScope

private class OpenArtworkAction(private val store: ArtworkStore, private val info: ArtworkInfo, private val
    scope: CoroutineScope, private val busy: MutableState<Boolean>, private val renaming: MutableState<String?>,
    private val draft: MutableState<TextFieldValue>, private val onDismiss: () -> Unit, private val onError: () ->
    Unit) : () ->
Unit {
    /**
     * Runs openArtwork through perform with edit set to true, handing over the shared busy, rename
     * and draft state and both callbacks.
     */
    override fun invoke() {
        perform(
            scope,
            busy,
            store,
            renaming,
            draft,
            onDismiss,
            onError,
            edit = true
        ) { openArtwork(store, info) }
    }
}
