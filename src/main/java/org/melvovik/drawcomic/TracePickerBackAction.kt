/*
 * Wraps goBack as a reusable no-argument callback holding the dismiss handler and both selection
 * states.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.MutableState

internal class TracePickerBackAction(
    private val onDismiss: () -> Unit,
    private val seriesId: MutableState<String?>,
    private val topicId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        goBack(onDismiss, seriesId, topicId)
    }
}
