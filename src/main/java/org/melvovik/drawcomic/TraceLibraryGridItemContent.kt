/*
 * Draws one series card of the library grid from a captured list of series and the current
 * selection, shaped like a lazy grid item callback that takes the scope and an index.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import org.melvovik.drawcomic.data.TraceLibraryCatalogLoadResult
import org.melvovik.drawcomic.data.TraceLibrarySeriesSummary
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration

private class TraceLibraryGridItemContent(
    private val items: List<TraceLibrarySeriesSummary>,
    private val selectedSeriesId: String,
    private val libraryConfiguration: TraceDrawingKitConfiguration,
    private val catalog: TraceLibraryCatalogLoadResult?,
    private val isProUnlocked: Boolean,
    private val refreshGeneration: Pair<*, Long>,
    private val onSeriesSelected: (String) -> Unit,
) {
    /**
     * The index must lie within items, or items[i] throws. A card is selected when its id equals
     * selectedSeriesId, and locked only when the series is pro and pro is not unlocked; for
     * example, isPro true with isProUnlocked false gives a locked card. The locale becomes "en"
     * when catalog or its code is null. The click lambda is remembered per callback and series, so
     * recomposition reuses it until either changes.
     */
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        i: Int,
    ): Unit = items[i].let { series ->
        TraceLibraryCard(
            summary = series,
            selected = series.id == selectedSeriesId,
            configuration = libraryConfiguration,
            activeLocaleCode = catalog?.activeLocaleCode ?: "en",
            locked = series.isPro && !isProUnlocked,
            thumbnailHeight = 150.dp,
            onClick = remember(onSeriesSelected, series) { { onSeriesSelected(series.id) } },
        )
    }
}
