/*
 * Draws one page cell of a lazy grid as a trace picker card. It pairs the page at a grid index
 * with its template and builds a remembered click action that selects that template. All inputs
 * are fixed at construction, so invoke only reads them and works out selection, locking and
 * highlighting on each call.
 */
package org.melvovik.drawcomic

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.melvovik.drawcomic.data.TraceLibraryManifestLoadResult
import org.melvovik.drawcomic.data.TraceLibraryPage
import org.melvovik.drawcomic.data.TraceLibrarySeriesSummary
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.TraceTemplate

internal class TraceLibraryPageItemContent(
    private val items: List<TraceLibraryPage>,
    private val currentManifest: TraceLibraryManifestLoadResult,
    private val pageTemplates: List<TraceTemplate>,
    private val libraryConfiguration: TraceDrawingKitConfiguration,
    private val selectedTemplateId: String?,
    private val isProUnlocked: Boolean,
    private val thumbnailHeight: androidx.compose.ui.unit.Dp,
    private val context: Context,
    private val library: TraceDrawingCatalogConfiguration,
    private val activeSeries: TraceLibrarySeriesSummary,
    private val onTemplateSelected: (TraceTemplate) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val page = items[index]
        // Templates are stored in manifest page order.
        val template = pageTemplates[currentManifest.pages.indexOf(page)]
        TracePickerCard(
            template = template,
            configuration = libraryConfiguration,
            selected = template.id == selectedTemplateId,
            locked = !template.isFree && !isProUnlocked,
            thumbnailHeight = thumbnailHeight,
            onClick = remember(context, page, library, activeSeries, onTemplateSelected, template) {
                TemplateSelectAction(
                    context = context,
                    page = page,
                    library = library,
                    activeSeries = activeSeries,
                    onTemplateSelected = onTemplateSelected,
                    template = template
                )
            }
        )
    }
}
