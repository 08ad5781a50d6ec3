/*
 * Runs one page import, sending non-cancellation exceptions to onError and calling onFinished in
 * every outcome.
 */
package org.melvovik.drawcomic

import java.util.concurrent.CancellationException

internal suspend fun runPdfImport(
    onImport: suspend (Int) -> Unit,
    page: Int,
    onError: () -> Unit,
    onFinished: () -> Unit,
) {
    try {
        onImport(page)
    } catch (e: CancellationException) {
        // Rethrown so cancellation ends the coroutine instead of being reported as an import
        // error.
        throw e
    } catch (e: Exception) {
        onError()
    } finally {
        onFinished()
    }
}
