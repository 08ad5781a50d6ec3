package org.melvovik.drawcomic

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun runPdfImport(
    onImport: suspend (Int) -> Unit,
    page: Int,
    error: MutableState<Boolean>,
    importing: MutableState<Boolean>,
) {
    try {
        onImport(page)
    } catch (e: CancellationException) {
        // Rethrown so a cancelled import stops rather than being flagged as an error.
        throw e
    } catch (e: Exception) {
        error.value = true
    } finally {
        importing.value = false
    }
}
