/*
 * Holds one page entry parsed from a series manifest and turns it into a TraceTemplate, choosing
 * its title and body text for a locale with fallbacks that end at the raw fields read from JSON.
 */
package org.melvovik.drawcomic.data

import org.melvovik.drawcomic.model.TraceCategory
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceTemplate
import org.melvovik.drawcomic.model.trimmedOrNull

data class TraceLibraryPage(
    val id: String,
    val title: String,
    val body: String,
    val titleLocalizations: Map<String, String>,
    val bodyLocalizations: Map<String, String>,
    val imageUrl: String?,
    val imagePath: String?,
    val imageName: String?,
    val imageAssetKey: String,
    val sortOrder: Int,
    val fileType: String? = null,
) {
    /**
     * Tries the exact locale code, then the code with hyphens turned into underscores (e.g.
     * "pt-BR" becomes "pt_BR"), then "en", then the title field; an entry that trimmedOrNull turns
     * into null falls through to the next step.
     */
    fun localizedTitle(localeCode: String): String {
        return titleLocalizations[localeCode].trimmedOrNull()
            ?: titleLocalizations[localeCode.replace("-", "_")].trimmedOrNull()
            ?: titleLocalizations["en"].trimmedOrNull()
            ?: title
    }

    /**
     * Same four-step fallback as localizedTitle, ending at the body field.
     */
    fun localizedBody(localeCode: String): String {
        return bodyLocalizations[localeCode].trimmedOrNull()
            ?: bodyLocalizations[localeCode.replace("-", "_")].trimmedOrNull()
            ?: bodyLocalizations["en"].trimmedOrNull()
            ?: body
    }

    /**
     * The template id joins library, series and page ids with underscores, so equal page ids in
     * different series stay distinct, and every page of one series shares one category rawValue;
     * pageIndex is zero-based and becomes a one-based index, e.g. 0 gives 1.
     */
    fun toTraceTemplate(
        library: TraceDrawingCatalogConfiguration,
        series: TraceLibrarySeriesSummary,
        localeCode: String,
        pageIndex: Int,
        isFree: Boolean,
    ): TraceTemplate {
        return TraceTemplate(
            id = "${library.id}_${series.id}_$id",
            category = TraceCategory(
                rawValue = "trace_library_${library.id}_${series.id}",
                title = series.localizedTitle(localeCode),
                titleLocalizations = series.titleLocalizations,
            ),
            index = pageIndex + 1,
            title = localizedTitle(localeCode),
            prompt = localizedBody(localeCode),
            isFree = isFree,
            thumbnailAssetName = null,
            imageUrl = imageUrl,
            imagePath = imagePath,
            imageName = imageName,
            imageAssetKey = imageAssetKey,
            imageBaseUrl = series.baseUrl,
            libraryCatalogName = library.jsonName,
        )
    }
}
