/*
 * Wraps one series and a selection callback as a no-argument action that passes that series to the
 * callback.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.data.TraceLibrarySeriesSummary

internal class SeriesSelectAction(
    private val onSeriesSelected: (TraceLibrarySeriesSummary) -> Unit,
    private val item: TraceLibrarySeriesSummary,
) : () -> Unit {
    override fun invoke() {
        onSeriesSelected(item)
    }
}
