package org.melvovik.drawcomic

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

/** Delivers a staged export to the chosen URI, flagging failure and clearing the running job. */
internal suspend fun deliverStaged(
    context: Context,
    uri: Uri,
    staged: File,
    failure: MutableState<Boolean>,
    job: MutableState<Job?>,
) {
    // Cancellation is rethrown, not flagged as failure. The job is cleared in every case.
    try {
        copyStagedToUri(context, uri, staged)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        failure.value = true
    } finally {
        job.value = null
    }
}
