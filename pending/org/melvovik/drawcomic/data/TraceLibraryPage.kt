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
     * Fallback order: exact code, then hyphens as underscores, then "en", then title. E.g. "pt-BR"
     * tries "pt-BR", "pt_BR", "en", then title.
     */
    fun localizedTitle(localeCode: String): String {
        return trimmedOrNull(titleLocalizations[localeCode])
            ?: trimmedOrNull(titleLocalizations[localeCode.replace("-", "_")])
            ?: trimmedOrNull(titleLocalizations["en"])
            ?: title
    }

    /**
     * Same fallback order as localizedTitle, ending at body.
     */
    fun localizedBody(localeCode: String): String {
        return trimmedOrNull(bodyLocalizations[localeCode])
            ?: trimmedOrNull(bodyLocalizations[localeCode.replace("-", "_")])
            ?: trimmedOrNull(bodyLocalizations["en"])
            ?: body
    }

    fun toTraceTemplate(
        library: TraceDrawingCatalogConfiguration,
        series: TraceLibrarySeriesSummary,
        localeCode: String,
        pageIndex: Int,
        isFree: Boolean,
    ): TraceTemplate {
        // Page ids are prefixed with library and series ids, so equal page ids in different series
        // stay distinct.
        return TraceTemplate(
            id = "${library.id}_${series.id}_$id",
            category = TraceCategory(
                id = "trace_library_${library.id}_${series.id}",
                title = series.localizedTitle(localeCode),
                titleLocalizations = series.titleLocalizations,
            ),
            order = pageIndex + 1,
            title = localizedTitle(localeCode),
            body = localizedBody(localeCode),
            isFree = isFree,
            resourceRes = null,
            imageUrl = imageUrl,
            imagePath = imagePath,
            imageName = imageName,
            imageAssetKey = imageAssetKey,
            sourceBaseUrl = series.baseUrl,
            catalogId = library.jsonName,
        )
    }
}
