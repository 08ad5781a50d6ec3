/*
 * Builds a click action for one template that saves the page as the reading position for that
 * library and series, then reports the template to the selection callback.
 */
package org.melvovik.drawcomic

import android.content.Context

import org.melvovik.drawcomic.data.TraceLibraryPage
import org.melvovik.drawcomic.data.TraceLibrarySeriesSummary
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceTemplate

internal class TemplateSelectAction(
    private val context: Context,
    private val page: TraceLibraryPage,
    private val library: TraceDrawingCatalogConfiguration,
    private val activeSeries: TraceLibrarySeriesSummary,
    private val onTemplateSelected: (TraceTemplate) -> Unit,
    private val template: TraceTemplate,
) : () -> Unit {
    override fun invoke() {
        // The save call returns before the template is reported.
        StoryLibraryReadingPositionStorage.savePageId(context, page.id, library.id, activeSeries.id)
        onTemplateSelected(template)
    }
}
