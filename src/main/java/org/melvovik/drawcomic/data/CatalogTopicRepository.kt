/*
 * Loads catalog topic lists by trying candidate file names in order: one per locale candidate when
 * localized files are enabled, otherwise just the base name. `cached` reads only local data,
 * meaning the cached file or else a bundled asset of the same name. `load` fetches each name
 * through RemoteResourceCache, persists text that parses and returns on the first name that yields
 * topics. If no name yields topics, it returns the earlier local result marked failed, or an empty
 * failed result.
 */
package org.melvovik.drawcomic.data

import android.content.Context
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.melvovik.drawcomic.model.CatalogTopic
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration

class CatalogTopicRepository(private val context: Context) {
    private fun names(parent: TraceDrawingCatalogConfiguration): List<String> {
        // requireNotNull throws when jsonName is null; "topics.json" with locale candidate "de"
        // yields "topics.de.json".
        val base = requireNotNull(parent.jsonName).removeSuffix(".json")
        return if (parent.usesLocalizedCatalogFiles) {
            TraceDrawingKitConfiguration.localeCandidates(context).map { "$base.$it.json" }
        } else {
            listOf("$base.json")
        }
    }

    /**
     * Scoped by jsonName and the effective base URL, so different catalogs or servers get separate
     * directories.
     */
    private fun root(config: TraceDrawingKitConfiguration, parent: TraceDrawingCatalogConfiguration): File = File(
        context.filesDir,
        "${config.cacheDirectoryName}/topics/${config.cacheScopeName(parent.jsonName, parent.baseUrl ?: config.baseUrl)}",
    )

    // Reads the cached file if present, otherwise falls back to the bundled asset of the same name.
    private fun cachedText(file: File, name: String): String? = runCatching {
        if (file.isFile) file.readText() else null
    }.getOrNull() ?: runCatching {
        context.assets.open(name).bufferedReader(Charsets.UTF_8).use { it.readText() }
    }.getOrNull()

    fun cached(config: TraceDrawingKitConfiguration, parent: TraceDrawingCatalogConfiguration): TopicLoadResult? {
        val dir = root(config, parent)
        for (name in names(parent)) {
            // Names with neither a file nor an asset, or with unparseable text, are skipped so the
            // next candidate gets a chance.
            val text = cachedText(File(dir, name), name) ?: continue
            val topics = runCatching { CatalogTopic.parse(text) }.getOrNull()
                ?: continue
            return TopicLoadResult(topics)
        }
        return null
    }

    suspend fun load(
        config: TraceDrawingKitConfiguration,
        parent: TraceDrawingCatalogConfiguration,
        force: Boolean = false,
    ): TopicLoadResult {
        // Taken before any network work so it can be returned, marked failed, if every fetch falls
        // through.
        val cached = cached(config, parent)
        val dir = root(config, parent)
        for (name in names(parent)) {
            coroutineContext.ensureActive()
            val cache = File(dir, name)
            // Read before the fetch; note that hasLocalFallback below only considers the file, not
            // the asset.
            val fallbackText = cachedText(cache, name)
            val url = "${(parent.baseUrl ?: config.baseUrl).trimEnd('/')}/$name"
            val outcome = RemoteResourceCache.fetch(
                url = url,
                cacheRoot = dir,
                cacheKey = "topics:$url",
                intervalSeconds = RemoteResourceCache.CatalogRefreshIntervalSeconds,
                hasLocalFallback = cache.isFile,
                forceRefresh = force,
                validateData = { bytes -> runCatching { CatalogTopic.parse(String(bytes, Charsets.UTF_8)) }.isSuccess },
            )
            outcome.text?.let { text ->
                val topics = runCatching { CatalogTopic.parse(text) }.getOrNull()
                    ?: return@let
                // Written only after parsing succeeds, so an unparseable download never replaces
                // the cached file.
                RemoteResourceCache.writeTextAtomically(cache, text)
                return TopicLoadResult(topics)
            }
            // A cache hit without text is served from the pre-fetch text, which may come from the
            // asset.
            if (outcome.status.isCacheHit && fallbackText != null) {
                runCatching { CatalogTopic.parse(fallbackText) }.getOrNull()?.let {
                    return TopicLoadResult(it)
                }
            }
        }
        return cached?.copy(failed = true) ?: TopicLoadResult(emptyList(), true)
    }
}
