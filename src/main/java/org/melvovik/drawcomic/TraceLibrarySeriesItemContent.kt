/*
 * Draws one series cell of a lazy grid as a library card. The card is marked selected when its id
 * matches the stored selection, and it gets the catalog's active locale for display.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.melvovik.drawcomic.data.TraceLibraryCatalogLoadResult
import org.melvovik.drawcomic.data.TraceLibrarySeriesSummary
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration

internal class TraceLibrarySeriesItemContent(
    private val items: List<TraceLibrarySeriesSummary>,
    private val selectedSeriesId: String?,
    private val libraryConfiguration: TraceDrawingKitConfiguration,
    private val catalog: TraceLibraryCatalogLoadResult,
    private val isProUnlocked: Boolean,
    private val thumbnailHeight: androidx.compose.ui.unit.Dp,
    private val onSeriesSelected: (TraceLibrarySeriesSummary) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val summary = items[index]
        TraceLibraryCard(
            summary = summary,
            selected = summary.id == selectedSeriesId,
            configuration = libraryConfiguration,
            activeLocaleCode = catalog.activeLocaleCode,
            locked = summary.isPro && !isProUnlocked,
            thumbnailHeight = thumbnailHeight,
            onClick = remember(onSeriesSelected, summary) {
                SeriesSelectAction(onSeriesSelected, summary)
            }
        )
    }
}
