/*
 * Describes one trace library series and resolves its display text for a locale and its cover
 * image location. Text lookups fall back from locale-specific maps to the plain fields, and
 * relative cover paths are joined to baseUrl.
 */
package org.melvovik.drawcomic.data

import org.melvovik.drawcomic.model.trimmedOrNull

data class TraceLibrarySeriesSummary(
    val id: String,
    val title: String,
    val subtitle: String,
    val titleLocalizations: Map<String, String>,
    val subtitleLocalizations: Map<String, String>,
    val coverImageUrl: String?,
    val coverImagePath: String?,
    val coverImageName: String?,
    val coverAssetKey: String,
    val manifestUrl: String?,
    val manifestPath: String?,
    val manifestName: String,
    val isPro: Boolean,
    val freePreviewPageCount: Int,
    val sortOrder: Int,
    val pageCount: Int,
    val baseUrl: String,
) {
    /**
     * Lookup order: the exact locale key, then the key with hyphens replaced by underscores
     * ("pt-BR" becomes "pt_BR"), then the empty-string key, and finally title.
     */
    fun localizedTitle(localeCode: String): String {
        return titleLocalizations[localeCode].trimmedOrNull()
            ?: titleLocalizations[localeCode.replace("-", "_")].trimmedOrNull()
            ?: titleLocalizations[""].trimmedOrNull()
            ?: title
    }

    /**
     * Uses the same fallback order as localizedTitle and ends at subtitle.
     */
    fun localizedSubtitle(localeCode: String): String {
        return subtitleLocalizations[localeCode].trimmedOrNull()
            ?: subtitleLocalizations[localeCode.replace("-", "_")].trimmedOrNull()
            ?: subtitleLocalizations[""].trimmedOrNull()
            ?: subtitle
    }

    /**
     * Takes the first of path, URL and name that trimmedOrNull does not turn into null. It returns
     * null when all three do.
     */
    fun remoteCoverUrl(): String? {
        val candidate = listOf(coverImagePath, coverImageUrl, coverImageName)
            .firstNotNullOfOrNull { raw ->
                raw.trimmedOrNull()
            }
            ?: return null

        return if (
            candidate.startsWith("http://") ||
            candidate.startsWith("https://")
        ) {
            candidate
        } else {
            // Relative candidates are joined with a slash, so baseUrl "base/series" and "c.png"
            // give "base/series/c.png".
            baseUrl + "/" + candidate
        }
    }
}
