/*
 * Loads trace-library catalogs and per-series page manifests, preferring JSON already cached under
 * the app's files directory and refreshing it from remote URLs through RemoteResourceCache. Both
 * suspend loaders take the same path: read the first non-empty cached document across locale
 * candidates, return it early when refreshing is off, then try remote candidates in order and stop
 * at the first whose text parses to a non-empty list, which is written to disk before it is
 * returned. Both parsers accept several key spellings and catch every exception, so a bad document
 * becomes an empty list, which callers treat as a cue to try the next candidate. The cached-only
 * loaders run the disk half without any network call.
 */
package org.melvovik.drawcomic.data

import org.melvovik.drawcomic.model.trimmedOrNull
import org.json.JSONObject
import android.content.Context
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.json.JSONArray

/**
 * optString gives an empty string for a missing key and returns non-string values as text, so a
 * numeric field still comes back as a string; the result then passes through trimmedOrNull.
 */
private fun JSONObject.optionalString(name: String): String? {
    return optString(name).trimmedOrNull()
}

/**
 * An absent or JSON-null key gives null, while a present value that optBoolean cannot read as a
 * boolean gives false rather than null.
 */
private fun JSONObject.optionalBoolean(name: String): Boolean? {
    return if (has(name) && !isNull(name)) {
        optBoolean(name)
    } else {
        null
    }
}

/**
 * Same pattern for ints: absent or JSON-null gives null, but a present value optInt cannot convert
 * gives 0, so "sort_order": "abc" sorts as 0 instead of falling back to the array index.
 */
private fun JSONObject.optionalInt(name: String): Int? {
    return if (has(name) && !isNull(name)) {
        optInt(name)
    } else {
        null
    }
}

/**
 * Returns null only when the key is missing or not a JSON object, which lets callers chain to the
 * other key spelling; an object whose values are all dropped yields an empty map, and an empty map
 * stops that chain. Values rejected by optionalString are left out.
 */
private fun JSONObject.optionalStringMap(name: String): Map<String, String>? {
    val source = optJSONObject(name) ?: return null
    return buildMap {
        val keys: Iterator<String> = source.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = source.optionalString(key)
            if (value != null) {
                put(key, value)
            }
        }
    }
}

/**
 * Keeps only the Context, used for locale candidates and the files directory; each call recomputes
 * configuration and paths, so nothing is held between calls.
 */
internal class TraceLibraryRepository(
    private val context: Context
) {

    /**
     * Disk-only form of loadCatalog: no network, and null when no locale candidate has a cached
     * file that parses to at least one series.
     */
    fun loadCachedCatalog(
        rootConfiguration: TraceDrawingKitConfiguration,
        library: TraceDrawingCatalogConfiguration,
    ): TraceLibraryCatalogLoadResult? {
        val configuration = rootConfiguration.configurationForTraceLibrary(library)
        val localeCandidates = TraceDrawingKitConfiguration.localeCandidates(context)
        return loadCatalogFromDisk(configuration, library, localeCandidates)
    }

    suspend fun loadCatalog(
        rootConfiguration: TraceDrawingKitConfiguration,
        library: TraceDrawingCatalogConfiguration,
        forceRefresh: Boolean = false,
        autoRefreshEnabled: Boolean = true,
    ): TraceLibraryCatalogLoadResult {
        val configuration = rootConfiguration.configurationForTraceLibrary(library)
        val localeCandidates = TraceDrawingKitConfiguration.localeCandidates(context)
        val cached = loadCatalogFromDisk(configuration, library, localeCandidates)
        // With automatic refresh off and no forced refresh, an existing disk copy is returned
        // without touching the network; without a disk copy the loop below still runs.
        if (cached != null && !autoRefreshEnabled && !forceRefresh) {
            return cached
        }

        // A library without localized files maps every locale to the same file name, so only the
        // first candidate is tried; e.g. jsonName "kit" gives "kit.json" for any locale.
        val attemptedLocales = if (library.usesLocalizedCatalogFiles) {
            localeCandidates
        } else {
            localeCandidates.take(1)
        }
        for (localeCode in attemptedLocales) {
            // Throws if the caller was cancelled, so a cancelled load stops between locale
            // attempts instead of issuing further fetches.
            currentCoroutineContext().ensureActive()
            val fileName = catalogFileName(library, localeCode) ?: continue
            // The disk copy counts as a fallback only for the locale it was read in; for any other
            // locale the fetch is told nothing local exists.
            val hasLocalFallback = cached?.activeLocaleCode == localeCode
            val fetched = fetchRemoteText(
                url = configuration.baseUrl.trimEnd('/') + "/$fileName",
                cacheRoot = cacheRoot(configuration, library),
                cacheKey = "catalog:$fileName",
                intervalSeconds = RemoteResourceCache.CatalogRefreshIntervalSeconds,
                hasLocalFallback = hasLocalFallback,
                forceRefresh = forceRefresh,
            )
            // A cache hit for the locale already read from disk returns that disk result as is,
            // with no second parse or write.
            if (cached != null && hasLocalFallback && fetched.status.isCacheHit) {
                return cached
            }
            // A fetch without text moves on to the next locale candidate.
            val fetchedText = fetched.text ?: continue
            val parsed = parseCatalog(fetchedText, configuration.baseUrl, localeCode, isFromCache = false)
            // Only text that parses to at least one series replaces the disk file, so a malformed
            // or empty document never overwrites a good cached copy.
            if (parsed.series.isNotEmpty()) {
                RemoteResourceCache.writeTextAtomically(jsonFile(configuration, library, fileName), fetchedText)
                return parsed
            }
        }
        // If every locale fails, the disk copy is still returned but flagged failed; with no disk
        // copy the result is an empty failed list with an empty locale code.
        return cached?.copy(failed = true) ?: TraceLibraryCatalogLoadResult(
            series = emptyList(),
            failed = true,
            activeLocaleCode = "",
            isFromCache = true,
        )
    }

    /**
     * Disk-only form of loadManifest; null when no candidate's cache file parses to at least one
     * page.
     */
    fun loadCachedManifest(
        rootConfiguration: TraceDrawingKitConfiguration,
        library: TraceDrawingCatalogConfiguration,
        series: TraceLibrarySeriesSummary,
    ): TraceLibraryManifestLoadResult? {
        val configuration = rootConfiguration.configurationForTraceLibrary(library)
        val localeCandidates = TraceDrawingKitConfiguration.localeCandidates(context)
        return loadManifestFromDisk(configuration, library, series, localeCandidates)
    }

    /**
     * Same flow as loadCatalog, but candidates are path and locale pairs from
     * buildManifestCandidates, and each candidate has its own cache file named by
     * manifestCacheFileName.
     */
    suspend fun loadManifest(
        rootConfiguration: TraceDrawingKitConfiguration,
        library: TraceDrawingCatalogConfiguration,
        series: TraceLibrarySeriesSummary,
        forceRefresh: Boolean = false,
        autoRefreshEnabled: Boolean = true,
    ): TraceLibraryManifestLoadResult {
        val configuration = rootConfiguration.configurationForTraceLibrary(library)
        val localeCandidates = TraceDrawingKitConfiguration.localeCandidates(context)
        val orderedCandidates = buildManifestCandidates(series, localeCandidates)
        val cached = loadManifestFromDisk(configuration, library, series, localeCandidates)
        if (cached != null && !autoRefreshEnabled && !forceRefresh) {
            return cached
        }

        for ((pathOrUrl, localeCode) in orderedCandidates) {
            currentCoroutineContext().ensureActive()
            val cacheFileName = manifestCacheFileName(pathOrUrl, series)
            val cacheFile = jsonFile(configuration, library, cacheFileName)
            // Unlike the catalog path, this also requires the candidate's own cache file to exist,
            // because candidates for the same locale can map to different cache file names.
            val hasLocalFallback = (cached?.activeLocaleCode == localeCode) && cacheFile.isFile
            // Absolute http or https candidates are used as is; others are joined to baseUrl with
            // exactly one slash, e.g. a base ending in "lib/" and the path "/m/a.json" give
            // ".../lib/m/a.json".
            val url = if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
                pathOrUrl
            } else {
                configuration.baseUrl.trimEnd('/') + "/" + pathOrUrl.trimStart('/')
            }
            val fetched = fetchRemoteText(
                url = url,
                cacheRoot = cacheRoot(configuration, library),
                cacheKey = "manifest:$cacheFileName",
                intervalSeconds = RemoteResourceCache.ManifestRefreshIntervalSeconds,
                hasLocalFallback = hasLocalFallback,
                forceRefresh = forceRefresh,
            )
            if (cached != null && hasLocalFallback && fetched.status.isCacheHit) {
                return cached
            }
            val fetchedText = fetched.text ?: continue
            val parsed = parseManifest(fetchedText, localeCode = localeCode, isFromCache = false)
            if (parsed.pages.isNotEmpty()) {
                RemoteResourceCache.writeTextAtomically(cacheFile, fetchedText)
                return parsed
            }
        }

        // With no usable candidate, the disk copy is returned without any failure marker, since
        // the manifest result has no such field; otherwise an empty list marked as from cache.
        return cached ?: TraceLibraryManifestLoadResult(emptyList(), true, activeLocaleCode = "")
    }

    /**
     * Walks locale candidates in order and returns the first cached catalog that has series; a
     * missing file, or one that parses to an empty list, moves on to the next locale instead of
     * ending the search.
     */
    private fun loadCatalogFromDisk(
        configuration: TraceDrawingKitConfiguration,
        library: TraceDrawingCatalogConfiguration,
        localeCandidates: List<String>,
    ): TraceLibraryCatalogLoadResult? {
        for (localeCode in localeCandidates) {
            val fileName = catalogFileName(library, localeCode) ?: continue
            val file = jsonFile(configuration, library, fileName)
            val text = file.takeIf(File::exists)?.readText(Charsets.UTF_8) ?: continue
            val parsed = parseCatalog(text, configuration.baseUrl, localeCode, isFromCache = true)
            if (parsed.series.isNotEmpty()) {
                return parsed
            }
        }
        return null
    }

    /**
     * Walks the same candidate list loadManifest uses, so the disk lookup reads the cache file
     * names that loadManifest writes.
     */
    private fun loadManifestFromDisk(
        configuration: TraceDrawingKitConfiguration,
        library: TraceDrawingCatalogConfiguration,
        series: TraceLibrarySeriesSummary,
        localeCandidates: List<String>,
    ): TraceLibraryManifestLoadResult? {
        for ((pathOrUrl, localeCode) in buildManifestCandidates(series, localeCandidates)) {
            val file = jsonFile(configuration, library, manifestCacheFileName(pathOrUrl, series))
            val text = file.takeIf(File::exists)?.readText(Charsets.UTF_8) ?: continue
            val parsed = parseManifest(text, localeCode = localeCode, isFromCache = true)
            if (parsed.pages.isNotEmpty()) {
                return parsed
            }
        }
        return null
    }

    private fun parseCatalog(
        text: String,
        baseUrl: String,
        localeCode: String,
        isFromCache: Boolean,
    ): TraceLibraryCatalogLoadResult {
        return try {
            val root = JSONObject(text)
            // Accepts "series" or "Series"; a document with neither parses to an empty list
            // instead of failing.
            val seriesArray = root.optJSONArray("series") ?: root.optJSONArray("Series") ?: JSONArray()
            // Sorted by sortOrder with ties broken by id; e.g. an entry at index 2 with sort_order
            // 0 ties with an entry at index 0 that has no sort_order, and their ids decide the
            // order.
            val seriesList = buildList {
                for (index in 0 until seriesArray.length()) {
                    val item = seriesArray.optJSONObject(index) ?: continue
                    // Array items that are not objects, or whose id lookup yields null, are
                    // dropped; later entries keep their raw array index as default sortOrder, so
                    // gaps can appear.
                    val id = item.optionalString("") ?: continue
                    val titleLocalizations = item.optionalStringMap("titleLocalizations")
                        ?: item.optionalStringMap("title_localizations")
                        ?: emptyMap()
                    val subtitleLocalizations = item.optionalStringMap("subtitleLocalizations")
                        ?: item.optionalStringMap("subtitle_localizations")
                        ?: emptyMap()
                    // The title falls back from the top-level field to the localization for the
                    // parse locale, then one further localization entry, then the id; the subtitle
                    // ends at an empty string. For cover and manifest fields the snake_case key is
                    // checked before the camelCase one, and coverAssetKey falls back to the id.
                    add(
                        TraceLibrarySeriesSummary(
                            id = id,
                            title = item.optionalString("title")
                                ?: titleLocalizations[localeCode]
                                ?: titleLocalizations[""]
                                ?: id,
                            subtitle = item.optionalString("subtitle")
                                ?: subtitleLocalizations[localeCode]
                                ?: subtitleLocalizations[""]
                                ?: "",
                            titleLocalizations = titleLocalizations,
                            subtitleLocalizations = subtitleLocalizations,
                            coverImageUrl = item.optionalString("cover_image_url")
                                ?: item.optionalString("coverImageURL"),
                            coverImagePath = item.optionalString("cover_image_path")
                                ?: item.optionalString("coverImagePath"),
                            coverImageName = item.optionalString("cover_image_name")
                                ?: item.optionalString("coverImageName"),
                            coverAssetKey = item.optionalString("cover_asset_key")
                                ?: item.optionalString("coverAssetKey")
                                ?: id,
                            manifestUrl = item.optionalString("manifest_url")
                                ?: item.optionalString("manifestURL"),
                            manifestPath = item.optionalString("manifest_path")
                                ?: item.optionalString("manifestPath"),
                            manifestName = item.optionalString("manifest_name")
                                ?: item.optionalString("manifestName")
                                ?: "",
                            isPro = item.optionalBoolean("") ?: false,
                            freePreviewPageCount = item.optionalInt("free_preview_page_count") ?: 0,
                            sortOrder = item.optionalInt("sort_order") ?: index,
                            pageCount = item.optionalInt("page_count") ?: 0,
                            baseUrl = baseUrl,
                        )
                    )
                }
            }.sortedWith(compareBy<TraceLibrarySeriesSummary> { it.sortOrder }.thenBy { it.id })

            TraceLibraryCatalogLoadResult(
                series = seriesList,
                isFromCache = isFromCache,
                activeLocaleCode = localeCode,
            )
        } catch (e: Throwable) {
            // Any exception, malformed JSON included, yields an empty series list, which every
            // caller treats as a reason to try the next candidate.
            TraceLibraryCatalogLoadResult(
                series = emptyList(),
                isFromCache = true,
                activeLocaleCode = localeCode,
            )
        }
    }

    private fun parseManifest(
        text: String,
        localeCode: String,
        isFromCache: Boolean,
    ): TraceLibraryManifestLoadResult {
        return try {
            val root = JSONObject(text)
            // Accepts "pages" or "Pages"; with neither the result is an empty page list.
            val pagesArray = root.optJSONArray("pages") ?: root.optJSONArray("Pages") ?: JSONArray()
            val pages = buildList {
                for (index in 0 until pagesArray.length()) {
                    val item = pagesArray.optJSONObject(index) ?: continue
                    val id = item.optionalString("") ?: continue
                    val titleLocalizations = item.optionalStringMap("titleLocalizations")
                        ?: item.optionalStringMap("title_localizations")
                        ?: emptyMap()
                    val bodyLocalizations = item.optionalStringMap("bodyLocalizations")
                        ?: item.optionalStringMap("body_localizations")
                        ?: emptyMap()
                    // Title and body fall back the same way as series title and subtitle. Image
                    // fields are checked as file_ keys first, then image_ snake_case, then
                    // camelCase; imageAssetKey falls back to the page id, and fileType has no
                    // alternate key.
                    add(
                        TraceLibraryPage(
                            id = id,
                            title = item.optionalString("title")
                                ?: titleLocalizations[localeCode]
                                ?: titleLocalizations[""]
                                ?: id,
                            body = item.optionalString("body")
                                ?: bodyLocalizations[localeCode]
                                ?: bodyLocalizations[""]
                                ?: "",
                            titleLocalizations = titleLocalizations,
                            bodyLocalizations = bodyLocalizations,
                            imageUrl = item.optionalString("file_url")
                                ?: item.optionalString("image_url")
                                ?: item.optionalString("imageURL"),
                            imagePath = item.optionalString("file_path")
                                ?: item.optionalString("image_path")
                                ?: item.optionalString("imagePath"),
                            imageName = item.optionalString("file_name")
                                ?: item.optionalString("image_name")
                                ?: item.optionalString("imageName"),
                            imageAssetKey = item.optionalString("file_asset_key")
                                ?: item.optionalString("image_asset_key")
                                ?: item.optionalString("imageAssetKey")
                                ?: id,
                            sortOrder = item.optionalInt("sort_order") ?: index,
                            fileType = item.optionalString("file_type"),
                        )
                    )
                }
            }.sortedWith(compareBy<TraceLibraryPage> { it.sortOrder }.thenBy { it.id })

            TraceLibraryManifestLoadResult(
                pages = pages,
                isFromCache = isFromCache,
                activeLocaleCode = localeCode,
            )
        } catch (e: Throwable) {
            // As in parseCatalog, any exception yields an empty page list, so callers move on to
            // the next candidate.
            TraceLibraryManifestLoadResult(
                pages = emptyList(),
                isFromCache = true,
                activeLocaleCode = localeCode,
            )
        }
    }

    /**
     * Returns null when trimmedOrNull rejects jsonName, and callers then skip that locale. E.g. a
     * localized "kit" with "fr" gives "kit.fr.json"; a non-localized "kit.json" stays as is and
     * "kit" becomes "kit.json".
     */
    private fun catalogFileName(
        library: TraceDrawingCatalogConfiguration,
        localeCode: String,
    ): String? {
        val baseName = library.jsonName.trimmedOrNull() ?: return null
        return when {
            library.usesLocalizedCatalogFiles -> "$baseName.$localeCode.json"
            baseName.endsWith(".json") -> baseName
            else -> "$baseName.json"
        }
    }

    private fun buildManifestCandidates(
        series: TraceLibrarySeriesSummary,
        localeCandidates: List<String>,
    ): List<Pair<String, String>> {
        // The first of manifestPath, manifestUrl and manifestName that trimmedOrNull accepts wins,
        // in that order.
        val explicitPath = listOf(series.manifestPath, series.manifestUrl, series.manifestName)
            .firstNotNullOfOrNull { it.trimmedOrNull() }
        if (explicitPath != null) {
            // Every pair shares one path, so distinctBy keeps just one pair tagged with the first
            // locale; e.g. locales [de, en] give [(path, de)].
            return localeCandidates.map { explicitPath to it }.distinctBy { it.first }
        }

        // Without an explicit path, series id "cats" with locales [fr, en] gives
        // trace_drawing_cats.fr.json, trace_drawing_cats.en.json, then cats.json tagged fr; with
        // no locales the last pair gets an empty code.
        return buildList {
            for (localeCode in localeCandidates) {
                add("trace_drawing_${series.id}.$localeCode.json" to localeCode)
            }
            add("${series.id}.json" to (localeCandidates.firstOrNull() ?: ""))
        }
    }

    /**
     * Keeps only the text after the last slash, so candidates in different directories with the
     * same file name share one cache file; when trimmedOrNull yields null, the series id names the
     * file.
     */
    private fun manifestCacheFileName(
        pathOrUrl: String,
        series: TraceLibrarySeriesSummary,
    ): String {
        return pathOrUrl
            .substringAfterLast('/')
            .trimmedOrNull()
            ?: "${series.id}.json"
    }

    /**
     * Creates the json directory on every call so callers can read or write at once; the file
     * itself is neither created nor checked.
     */
    private fun jsonFile(
        configuration: TraceDrawingKitConfiguration,
        library: TraceDrawingCatalogConfiguration,
        fileName: String,
    ): File {
        val jsonDirectory = File(cacheRoot(configuration, library), "json").apply { mkdirs() }
        return File(jsonDirectory, fileName)
    }

    /**
     * The cache is scoped by cacheDirectoryName and by cacheScopeName of the library's jsonName
     * and base URL; the same directory goes to RemoteResourceCache.fetch, so fetch state and JSON
     * copies share one root.
     */
    private fun cacheRoot(
        configuration: TraceDrawingKitConfiguration,
        library: TraceDrawingCatalogConfiguration,
    ): File {
        val cacheScopeName = configuration.cacheScopeName(library.jsonName, configuration.baseUrl)
        return File(
            context.filesDir,
            "${configuration.cacheDirectoryName}/trace_library/$cacheScopeName"
        ).apply { mkdirs() }
    }

    /**
     * Both catalog and manifest fetches use one validator, so a manifest URL that returns a series
     * document still passes; parseManifest then finds no pages and the loader tries the next
     * candidate.
     */
    private fun fetchRemoteText(
        url: String,
        cacheRoot: File,
        cacheKey: String,
        intervalSeconds: Double,
        hasLocalFallback: Boolean,
        forceRefresh: Boolean,
    ): RemoteResourceFetchResult {
        return RemoteResourceCache.fetch(
            url = url,
            cacheRoot = cacheRoot,
            cacheKey = cacheKey,
            intervalSeconds = intervalSeconds,
            hasLocalFallback = hasLocalFallback,
            forceRefresh = forceRefresh,
            // Only accept payloads that look like a catalog or a manifest.
            validateData = { body ->
                runCatching {
                    // The bytes are decoded as UTF-8 before the check; anything that throws,
                    // including a body that is not a JSON object, counts as invalid through
                    // getOrDefault(false).
                    val json = JSONObject(body.toString(Charsets.UTF_8))
                    json.has("series") || json.has("pages") || json.has("Series") || json.has("Pages")
                }.getOrDefault(false)
            },
        )
    }
}
