/*
 * Parses a JSON document's "topics" array into topic entries, each wrapping its own catalog
 * configuration plus optional localized subtitles and cover-image fields. The entries come back
 * sorted by sort order, then by ID. A topic catalog may omit its base URL. resolvedCatalog fills
 * that gap from a parent catalog, and coverTemplate builds a free TraceTemplate for the cover
 * whose base URL falls back further to the root kit configuration.
 */
package org.melvovik.drawcomic.model

import org.json.JSONException
import org.json.JSONObject

data class CatalogTopic(
    val id: String,
    val catalog: TraceDrawingCatalogConfiguration,
    val subtitles: Map<String, String>,
    val coverPath: String?,
    val coverUrl: String?,
    val coverName: String?,
    val coverKey: String,
    val sortOrder: Int
) {
    /**
     * Only the base URL is inherited: a topic catalog whose baseUrl is null takes the parent's,
     * and every other field stays the topic's own.
     */
    fun resolvedCatalog(parent: TraceDrawingCatalogConfiguration): TraceDrawingCatalogConfiguration =
        catalog.copy(baseUrl = catalog.baseUrl ?: parent.baseUrl)

    /**
     * The base URL is chosen in the order topic catalog, parent catalog, root kit. It is used both
     * to build the remote cover URL from path, URL and name and as imageBaseUrl.
     */
    fun coverTemplate(parent: TraceDrawingCatalogConfiguration, root: TraceDrawingKitConfiguration): TraceTemplate {
        val resolved = resolvedCatalog(parent)
        return TraceTemplate(
            id = "topic:${id}",
            category = TraceCategory("topics"),
            index = 0,
            title = id,
            prompt = "",
            isFree = true,
            thumbnailAssetName = null,
            imageUrl = root.copy(baseUrl = resolved.baseUrl ?: root.baseUrl)
                .resolveRemoteUrl(coverPath, coverUrl, coverName),
            imageName = coverName,
            imageAssetKey = coverKey,
            imageBaseUrl = resolved.baseUrl ?: root.baseUrl
        )
    }

    companion object {
        @Throws(JSONException::class)
        fun parse(text: String): List<CatalogTopic> {
            // Throws JSONException if the text is not a JSON object or has no "topics" array, and
            // also if any element is not an object.
            val array = JSONObject(text).getJSONArray("topics")
            val loaded = buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    // Fails with IllegalArgumentException when the catalog cannot be read, when
                    // its JSON name trims to null, or when it is itself a topics catalog.
                    val catalog = requireNotNull(
                        TraceDrawingCatalogConfiguration.fromJson(item)
                    )
                    var id = requireNotNull(catalog.jsonName.trimmedOrNull())
                    require(catalog.type != "topics") { "Nested topics are unsupported" }
                    // An explicit "id" overrides the catalog's JSON name
                    item.optString("id").trimmedOrNull()?.let { id = it }

                    // A missing subtitle_localizations object yields an empty map.
                    val localizationObject = item.optJSONObject("subtitle_localizations")
                    val subtitles = localizationObject?.let {
                        buildMap {
                            val keys = it.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                put(key, it.getString(key))
                            }
                        }
                    }.orEmpty()

                    // The cover key falls back to the final ID, so an explicit "id" also changes
                    // the default key. sort_order defaults to 0.
                    add(
                        CatalogTopic(
                            id = id,
                            catalog = catalog,
                            subtitles = subtitles,
                            coverPath = item.optString("cover_image_path").trimmedOrNull(),
                            coverUrl = item.optString("cover_image_url").trimmedOrNull(),
                            coverName = item.optString("cover_image_name").trimmedOrNull(),
                            coverKey = item.optString("cover_asset_key").trimmedOrNull()
                                ?: id,
                            sortOrder = item.optInt("sort_order", 0)
                        )
                    )
                }
            }
            // Checked after the "id" override, so two catalogs with different JSON names but the
            // same explicit id are rejected.
            require(loaded.map { it.id }.distinct().size == loaded.size) { "Duplicate topic IDs" }
            // Example: entries (1, "b"), (0, "z") and (1, "a") come out as "z", "a", "b".
            return loaded.sortedWith(compareBy<CatalogTopic> { it.sortOrder }.thenBy { it.id })
        }
    }
}
