/*
 * Holds the settings of one trace-drawing catalog, read from a JSON object. It derives an
 * identifier from those settings and picks a display title by locale.
 */
package org.melvovik.drawcomic.model

import org.json.JSONObject

data class TraceDrawingCatalogConfiguration(
    val titleLocalizations: Map<String, String> = emptyMap(),
    val jsonName: String? = null,
    val baseUrl: String? = null,
    val usesLocalizedCatalogFiles: Boolean = true,
    val type: String = "catalog",
) {
    /**
     * The trimmed jsonName wins when present. Otherwise the sorted title entries are joined with
     * the baseUrl using "|", so {en=Cats} with a null baseUrl gives "en:Cats|null".
     */
    val id: String
        get() = jsonName.trimmedOrNull()
            ?: listOf(
                titleLocalizations.toSortedMap().entries.joinToString("|") { "${it.key}:${it.value}" },
                baseUrl,
            ).joinToString("|").trimmedOrNull()
            ?: "titleOnlyCatalog"

    /**
     * Uses the same locale order as category titles but has no title field of its own. It returns
     * defaultTitle when no localization is non-blank.
     */
    fun localizedTitle(defaultTitle: String, localeCandidates: List<String>): String {
        localeCandidates.forEach { locale ->
            titleLocalizations[locale]?.trimmedOrNull()?.let { return it }
            titleLocalizations[locale.replace("-", "_")]?.trimmedOrNull()?.let { return it }
        }
        titleLocalizations["en"]?.trimmedOrNull()?.let { return it }
        return titleLocalizations.values.firstNotNullOfOrNull { it.trimmedOrNull() } ?: defaultTitle
    }

    companion object {
        fun fromJson(json: JSONObject?): TraceDrawingCatalogConfiguration? {
            if (json == null) return null
            // Several key spellings are tried and the first non-null result wins.
            // usesLocalizedCatalogFiles defaults to true, and any type other than "topics",
            // including a missing one, becomes "catalog".
            return TraceDrawingCatalogConfiguration(
                titleLocalizations = json.optionalStringMap("titleLocalizations")
                    ?: json.optionalStringMap("TitleLocalizations")
                    ?: json.optionalStringMap("Titlelocalizations")
                    ?: emptyMap(),
                jsonName = json.optionalString("jsonName") ?: json.optionalString("JsonName"),
                baseUrl = json.optionalString("baseURL") ?: json.optionalString("baseUrl") ?: json.optionalString("BaseURL"),
                usesLocalizedCatalogFiles = json.optionalBoolean("usesLocalizedCatalogFiles")
                    ?: json.optionalBoolean("UsesLocalizedCatalogFiles")
                    ?: true,
                type = if (json.optionalString("type") == "topics") "topics" else "catalog",
            )
        }
    }
}
