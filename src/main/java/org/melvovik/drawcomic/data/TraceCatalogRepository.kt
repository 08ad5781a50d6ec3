/*
 * Loads the trace drawing catalog in two steps: it settles a top-level configuration, then reads
 * the workspace catalog JSON for the best matching locale. The configuration comes from a remote
 * fetch when that text parses. Failing that, it is the newer of the on-disk cache and the bundled
 * asset, and failing both, the remote root defaults. Catalog text is read from the disk cache and
 * then requested through RemoteResourceCache; a parsed download with templates is written back to
 * disk and used instead. Parsing accepts several key spellings and either a bare template array or
 * an object root, and any parse failure yields an empty catalog rather than an exception.
 */
package org.melvovik.drawcomic.data

import org.melvovik.drawcomic.model.trimmedOrNull
import org.json.JSONObject
import android.content.Context
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.melvovik.drawcomic.model.TraceCategory
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.TraceTemplate
import org.json.JSONArray

/**
 * Passes the string through trimmedOrNull, so a null result lets callers move on to an alternate
 * key spelling.
 */
private fun JSONObject.optionalString(key: String): String? {
    return optString(key).trimmedOrNull()
}

/**
 * Null when the key is absent or JSON null, so the caller's elvis chain can try another spelling
 * or a default.
 */
private fun JSONObject.optionalBoolean(key: String): Boolean? {
    return if (has(key) && !isNull(key)) optBoolean(key) else null
}

/**
 * Same absent-or-null rule as optionalBoolean, applied to integers; e.g. a missing "index" lets
 * parseCatalog fall back to the item's position.
 */
private fun JSONObject.optionalInt(key: String): Int? {
    return if (has(key) && !isNull(key)) optInt(key) else null
}

/**
 * Null when the key is missing or not an object; otherwise keeps only the entries whose value
 * survives optionalString and drops the rest.
 */
private fun JSONObject.optionalStringMap(key: String): Map<String, String>? {
    val source = optJSONObject(key) ?: return null
    return buildMap {
        source.keys().forEach { sourceKey ->
            source.optionalString(sourceKey)?.let { put(sourceKey, it) }
        }
    }
}

/**
 * Needs a Context for assets and filesDir and keeps no other state, so every call rereads the disk
 * and rebuilds the configuration.
 */
class TraceCatalogRepository(
    private val context: Context,
) {
    /**
     * Makes no remote fetch. It uses the cached or bundled configuration, else the remote root
     * defaults, and the disk catalog, else an empty English catalog marked as cached.
     */
    fun loadCachedCatalog(): TraceCatalogLoadResult {
        val topLevelConfiguration = loadCachedTopLevelConfiguration()
            ?: TraceDrawingKitConfiguration.remoteRootConfiguration()
        val activeConfiguration = topLevelConfiguration.configurationForWorkspace()
        val catalog = loadCatalogFromDisk(
            localeCandidates = TraceDrawingKitConfiguration.localeCandidates(context),
            configuration = activeConfiguration,
        ) ?: CatalogLoadResult(
            templates = emptyList(),
            categories = emptyList(),
            localeCode = "en",
            isFromCache = true,
        )
        return TraceCatalogLoadResult(
            templates = catalog.templates,
            categories = catalog.categories,
            isFromCache = true,
            configuration = activeConfiguration,
            topLevelConfiguration = topLevelConfiguration,
            traceLibraries = topLevelConfiguration.activeTraceLibraries,
            documentLibraries = topLevelConfiguration.activeDocumentLibraries,
            activeLocaleCode = catalog.localeCode,
        )
    }

    /**
     * The configuration comes first because it decides the workspace, file names and cache
     * directories. The disk copy is read before the fetch so it can serve as the answer when the
     * remote copy is unchanged.
     */
    suspend fun loadCatalog(): TraceCatalogLoadResult {
        val topLevelConfiguration = loadTopLevelConfiguration()
        val activeConfiguration = topLevelConfiguration.configurationForWorkspace()
        val localeCandidates = TraceDrawingKitConfiguration.localeCandidates(context)
        val cachedCatalog = loadCatalogFromDisk(
            localeCandidates = localeCandidates,
            configuration = activeConfiguration,
        )
        val remoteCatalog = fetchWorkspaceCatalog(
            localeCandidates = localeCandidates,
            configuration = activeConfiguration,
            local = cachedCatalog,
        )
        // A usable download wins; with neither, the result is empty, marked as cached, and in
        // "en".
        val catalog = remoteCatalog ?: cachedCatalog
        return TraceCatalogLoadResult(
            templates = catalog?.templates.orEmpty(),
            categories = catalog?.categories.orEmpty(),
            isFromCache = catalog?.isFromCache ?: true,
            configuration = activeConfiguration,
            topLevelConfiguration = topLevelConfiguration,
            traceLibraries = topLevelConfiguration.activeTraceLibraries,
            documentLibraries = topLevelConfiguration.activeDocumentLibraries,
            activeLocaleCode = catalog?.localeCode ?: "en",
        )
    }

    private fun loadTopLevelConfiguration(): TraceDrawingKitConfiguration {
        val base = TraceDrawingKitConfiguration.remoteRootConfiguration()
        // Without a resolvable configuration URL there is nothing to fetch or cache, so the remote
        // root defaults are used as they are.
        val configurationUrl = base.resolvedConfigurationUrl() ?: return base
        val fileName = configurationFileName(base)
        val cacheFile = configurationCacheFile(base, fileName)
        val cachedText = if (cacheFile.exists()) cacheFile.readText(Charsets.UTF_8) else null
        val cachedConfiguration = cachedText?.let {
            parseConfiguration(it, base)
        }
        val bundledConfiguration = loadBundledTopLevelConfiguration(base)
        // Refresh interval of 300 seconds; hasLocalFallback tells the cache whether a stored copy
        // of this configuration exists.
        val remoteResult = fetchRemoteText(
            url = configurationUrl,
            cacheKey = "configuration:$configurationUrl",
            cacheRoot = configurationCacheRoot(base),
            intervalSeconds = 300.0,
            hasLocalFallback = cachedText != null,
        )
        val remoteText = remoteResult.text
        if (remoteText != null) {
            val remoteConfiguration = parseConfiguration(remoteText, base)
            // Only text that parses is written to the cache, so a malformed response never
            // replaces a good cached file.
            if (remoteConfiguration != null) {
                RemoteResourceCache.writeTextAtomically(
                    file = configurationCacheFile(base, fileName),
                    text = remoteText,
                )
                return remoteConfiguration
            }
        }
        // Remote text was absent or did not parse: use the local choice, then the defaults.
        return preferredLocalConfiguration(cachedConfiguration, bundledConfiguration)
            ?: base
    }

    private fun loadCachedTopLevelConfiguration(): TraceDrawingKitConfiguration? {
        val base = TraceDrawingKitConfiguration.remoteRootConfiguration()
        val cacheFile = configurationCacheFile(base, configurationFileName(base))
        val cachedText = if (cacheFile.exists()) cacheFile.readText(Charsets.UTF_8) else null
        val cachedConfiguration = cachedText?.let { parseConfiguration(it, base) }
        val bundledConfiguration = loadBundledTopLevelConfiguration(base)
        return preferredLocalConfiguration(cachedConfiguration, bundledConfiguration)
    }

    /**
     * Cached wins unless the bundled asset has a strictly higher configurationVersion; e.g. cached
     * 3 and bundled 4 gives bundled, while 4 and 4 keeps cached.
     */
    private fun preferredLocalConfiguration(
        cached: TraceDrawingKitConfiguration?,
        bundled: TraceDrawingKitConfiguration?,
    ): TraceDrawingKitConfiguration? {
        if (cached == null) return bundled
        if (bundled != null && bundled.configurationVersion > cached.configurationVersion) {
            return bundled
        }
        return cached
    }

    /**
     * Any failure opening or reading the asset yields null, as does text that does not parse.
     */
    private fun loadBundledTopLevelConfiguration(base: TraceDrawingKitConfiguration): TraceDrawingKitConfiguration? {
        val text = runCatching {
            context.assets.open(configurationFileName(base)).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrNull() ?: return null
        return parseConfiguration(text, base)
    }

    /**
     * Any exception, such as malformed JSON, gives null instead of propagating.
     */
    private fun parseConfiguration(
        text: String,
        base: TraceDrawingKitConfiguration,
    ): TraceDrawingKitConfiguration? {
        return runCatching {
            TraceDrawingKitConfiguration.fromJsonObject(JSONObject(text), base)
        }.getOrNull()
    }

    /**
     * Tries each locale in turn and stops at the first usable answer; null means no locale
     * produced a catalog with templates.
     */
    private suspend fun fetchWorkspaceCatalog(
        localeCandidates: List<String>,
        configuration: TraceDrawingKitConfiguration,
        local: CatalogLoadResult?,
    ): CatalogLoadResult? {
        val workspace = configuration.workspace
        // Without per-locale files every locale maps to the same file, so only the first candidate
        // is fetched.
        val candidates = if (workspace?.usesLocalizedCatalogFiles == true) {
            localeCandidates
        } else {
            localeCandidates.take(1)
        }

        for (localeCode in candidates) {
            coroutineContext.ensureActive()
            val fileName = catalogFileName(localeCode, configuration) ?: continue
            // The disk catalog is a fallback only for the locale it was loaded from. E.g. with
            // candidates de then en and a cached en catalog, de is fetched without a fallback and
            // en with one.
            val hasLocalFallback = local?.localeCode == localeCode
            val result = fetchRemoteText(
                url = configuration.baseUrl.trimEnd('/') + "/" + fileName,
                cacheKey = "catalog:$fileName",
                cacheRoot = traceTemplateCacheRoot(configuration),
                intervalSeconds = RemoteResourceCache.CatalogRefreshIntervalSeconds,
                hasLocalFallback = hasLocalFallback,
            )
            // The locally cached catalog for this locale is still current.
            if (hasLocalFallback && result.status.isCacheHit) {
                return local
            }
            val text = result.text ?: continue
            val catalog = parseCatalog(
                text = text,
                baseUrl = configuration.baseUrl,
                localeCode = localeCode,
                isFromCache = false,
            )
            // An empty parse counts as unusable: it is neither cached nor returned, and the next
            // locale is tried.
            if (catalog.templates.isNotEmpty()) {
                RemoteResourceCache.writeTextAtomically(
                    file = jsonFile(configuration, fileName),
                    text = text,
                )
                return catalog
            }
        }
        return null
    }

    /**
     * Returns the first locale whose cached file exists and parses to at least one template.
     */
    private fun loadCatalogFromDisk(
        localeCandidates: List<String>,
        configuration: TraceDrawingKitConfiguration,
    ): CatalogLoadResult? {
        for (localeCode in localeCandidates) {
            val fileName = catalogFileName(localeCode, configuration) ?: continue
            val cacheFile = jsonFile(configuration, fileName)
            if (!cacheFile.exists()) continue
            val catalog = parseCatalog(
                text = cacheFile.readText(Charsets.UTF_8),
                baseUrl = configuration.baseUrl,
                localeCode = localeCode,
                isFromCache = true,
            )
            if (catalog.templates.isNotEmpty()) {
                return catalog
            }
        }
        return null
    }

    /**
     * Accepts a bare JSON array of templates, or an object with categories and with templates or
     * items, each key in two spellings. Returns templates sorted by category position, then index.
     * Any exception yields an empty catalog marked as from cache, which callers treat as unusable.
     */
    private fun parseCatalog(
        text: String,
        baseUrl: String,
        localeCode: String,
        isFromCache: Boolean,
    ): CatalogLoadResult {
        return runCatching {
            val trimmed = text.trimStart()
            val rawCategories: JSONArray
            val rawTemplates: JSONArray
            if (trimmed.startsWith("[")) {
                rawCategories = JSONArray()
                rawTemplates = JSONArray(text)
            } else {
                val root = JSONObject(text)
                rawCategories = root.optJSONArray("categories")
                    ?: root.optJSONArray("Categories")
                    ?: JSONArray()
                rawTemplates = root.optJSONArray("templates")
                    ?: root.optJSONArray("Templates")
                    ?: root.optJSONArray("items")
                    ?: root.optJSONArray("Items")
                    ?: JSONArray()
            }

            val catalogCategories = parseCatalogCategories(rawCategories, localeCode)
            val inferredCategories = linkedMapOf<String, TraceCategory>()
            val templates = mutableListOf<TraceTemplate>()
            for (index in 0 until rawTemplates.length()) {
                // Items that are not objects, or that lack a category, are skipped.
                val item = rawTemplates.optJSONObject(index) ?: continue
                val rawValue = item.optionalString("category")
                    ?: item.optionalString("Category")
                    ?: continue
                // Categories not declared in the catalog are created on first use and ordered
                // after the declared ones by arrival; e.g. with two declared categories, the first
                // new one gets order 2 and the next order 3. This runs before the id check, so an
                // item without an id can still add a category.
                val category = catalogCategories[rawValue]
                    ?: inferredCategories.getOrPut(rawValue) {
                        TraceCategory(
                            rawValue = rawValue,
                            title = TraceCategory.fromRawValue(rawValue)?.displayTitle ?: rawValue,
                            order = catalogCategories.size + inferredCategories.size,
                        )
                    }
                val id = item.optionalString("id")
                    ?: item.optionalString("ID")
                    ?: continue
                // A missing index falls back to the one-based array position, e.g. the third array
                // item gets 3; a missing title falls back to the id.
                templates += TraceTemplate(
                    id = id,
                    category = category,
                    index = item.optionalInt("index")
                        ?: item.optionalInt("Index")
                        ?: (index + 1),
                    title = item.optionalString("title")
                        ?: item.optionalString("Title")
                        ?: id,
                    prompt = item.optionalString("prompt")
                        ?: item.optionalString("Prompt")
                        ?: "",
                    isFree = item.optionalBoolean("isFree")
                        ?: item.optionalBoolean("IsFree")
                        ?: false,
                    thumbnailAssetName = item.optionalString("thumbnailAssetName")
                        ?: item.optionalString("ThumbnailAssetName"),
                    imageUrl = item.optionalString("image_url"),
                    imagePath = item.optionalString("image_path"),
                    imageName = item.optionalString("image_name"),
                    imageAssetKey = item.optionalString("image_asset_key"),
                    imageBaseUrl = baseUrl,
                )
            }

            val resolvedCategories = resolvedCategories(
                catalogCategories = catalogCategories.values.toList(),
                inferredCategories = inferredCategories.values.toList(),
            )
            // Templates whose category is absent from the resolved list sort last via
            // Int.MAX_VALUE.
            val categoryOrder = resolvedCategories.mapIndexed { index, category -> category.rawValue to index }.toMap()
            CatalogLoadResult(
                templates = templates.sortedWith(
                    compareBy<TraceTemplate> { categoryOrder[it.category.rawValue] ?: Int.MAX_VALUE }
                        .thenBy { it.index },
                ),
                categories = resolvedCategories,
                localeCode = localeCode,
                isFromCache = isFromCache,
            )
        }.getOrElse {
            // On failure the result is marked as from cache, whatever isFromCache was passed.
            CatalogLoadResult(
                templates = emptyList(),
                categories = emptyList(),
                localeCode = localeCode,
                isFromCache = true,
            )
        }
    }

    /**
     * Keyed by raw value in array order; a repeated raw value replaces the earlier entry's
     * contents but keeps its position. Items with none of the six id spellings are skipped.
     */
    private fun parseCatalogCategories(
        items: JSONArray,
        localeCode: String,
    ): LinkedHashMap<String, TraceCategory> {
        val output = linkedMapOf<String, TraceCategory>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val rawValue = item.optionalString("id")
                ?: item.optionalString("ID")
                ?: item.optionalString("category")
                ?: item.optionalString("Category")
                ?: item.optionalString("categoryID")
                ?: item.optionalString("CategoryID")
                ?: continue
            val localizations = item.optionalStringMap("titleLocalizations")
                ?: item.optionalStringMap("TitleLocalizations")
                ?: item.optionalStringMap("Titlelocalizations")
                ?: emptyMap()
            // The title prefers the localization for this exact locale code, then the plain title,
            // then the raw value.
            val resolvedTitle = localizations[localeCode]
                ?: item.optionalString("title")
                ?: item.optionalString("Title")
                ?: rawValue
            output[rawValue] = TraceCategory(
                rawValue = rawValue,
                title = resolvedTitle,
                titleLocalizations = localizations,
                symbolName = item.optionalString("symbolName")
                    ?: item.optionalString("SymbolName")
                    ?: item.optionalString("iconName")
                    ?: item.optionalString("IconName")
                    ?: item.optionalString("systemImageName")
                    ?: item.optionalString("SystemImageName"),
                order = item.optionalInt("order")
                    ?: item.optionalInt("Order")
                    ?: index,
            )
        }
        return output
    }

    /**
     * Declared categories win over inferred ones with the same raw value, and empty raw values are
     * dropped. The result is sorted by order, with ties kept in merge order; e.g. declared A(5)
     * and B(0) plus inferred C(2) come out B, C, A.
     */
    private fun resolvedCategories(
        catalogCategories: List<TraceCategory>,
        inferredCategories: List<TraceCategory>,
    ): List<TraceCategory> {
        val merged = linkedMapOf<String, TraceCategory>()
        for (category in catalogCategories + inferredCategories) {
            if (category.rawValue.isEmpty()) continue
            merged.putIfAbsent(category.rawValue, category)
        }
        return merged.values.mapIndexed { index, category -> index to category }
            .sortedWith(compareBy<Pair<Int, TraceCategory>> { it.second.order }.thenBy { it.first })
            .map { it.second }
    }

    /**
     * Null when there is no workspace or no usable jsonName. Per-locale files get the locale
     * inserted, e.g. catalog and de give catalog.de.json; otherwise .json is appended when
     * missing.
     */
    private fun catalogFileName(
        localeCode: String,
        configuration: TraceDrawingKitConfiguration,
    ): String? {
        val workspace = configuration.workspace ?: return null
        val jsonName = workspace.jsonName.trimmedOrNull() ?: return null
        return if (workspace.usesLocalizedCatalogFiles) {
            "$jsonName.$localeCode.json"
        } else {
            if (jsonName.endsWith(".json")) jsonName else "$jsonName.json"
        }
    }

    private fun fetchRemoteText(
        url: String,
        cacheKey: String,
        cacheRoot: File,
        intervalSeconds: Double,
        hasLocalFallback: Boolean,
    ): RemoteResourceFetchResult {
        return RemoteResourceCache.fetch(
            url = url,
            cacheRoot = cacheRoot,
            cacheKey = cacheKey,
            intervalSeconds = intervalSeconds,
            hasLocalFallback = hasLocalFallback,
        )
    }

    /**
     * Falls back to a fixed default name and guarantees a .json suffix.
     */
    private fun configurationFileName(configuration: TraceDrawingKitConfiguration): String {
        val name = configuration.configurationJsonName.trimmedOrNull() ?: "trace_drawing_kit_configuration.json"
        return if (name.endsWith(".json")) name else "$name.json"
    }

    /**
     * Cache directory under filesDir, scoped by the configuration URL, or by the base URL when
     * there is none; the directory is created on every call.
     */
    private fun configurationCacheRoot(configuration: TraceDrawingKitConfiguration): File {
        val fileName = configurationFileName(configuration)
        return File(
            context.filesDir,
            configuration.cacheDirectoryName + "/configuration/" + configuration.cacheScopeName(
                jsonName = fileName,
                baseUrlOverride = configuration.resolvedConfigurationUrl() ?: configuration.baseUrl,
            ),
        ).also { it.mkdirs() }
    }

    private fun configurationCacheFile(
        configuration: TraceDrawingKitConfiguration,
        fileName: String,
    ): File {
        return File(configurationCacheRoot(configuration), fileName)
    }

    /**
     * Catalog cache root scoped by workspace jsonName and base URL; TraceImageRepository builds
     * its legacy image paths under the same trace_templates layout.
     */
    private fun traceTemplateCacheRoot(configuration: TraceDrawingKitConfiguration): File {
        return File(
            context.filesDir,
            configuration.cacheDirectoryName + "/trace_templates/" + configuration.cacheScopeName(
                jsonName = configuration.workspace?.jsonName,
                baseUrlOverride = configuration.baseUrl,
            ),
        ).also { it.mkdirs() }
    }

    private fun jsonFile(
        configuration: TraceDrawingKitConfiguration,
        fileName: String,
    ): File {
        // Catalog JSON lives in a json subdirectory of that root, named as returned by
        // catalogFileName.
        val root = File(traceTemplateCacheRoot(configuration), "json").also { it.mkdirs() }
        return File(root, fileName)
    }
}
