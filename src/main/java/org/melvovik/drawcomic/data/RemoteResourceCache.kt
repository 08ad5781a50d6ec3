/*
 * Fetches remote resources over HTTP, using conditional requests, retries and debouncing, and
 * merges concurrent identical requests into one download. A caller enters through fetch, which
 * does its bookkeeping under the object's lock and then either waits on a request that is already
 * running or registers its own. The owning caller goes through fetchWithRetry and openConnection,
 * which read ETag and Last-Modified validators from a JSON index under the cache root. On success,
 * markRefreshSuccess rewrites that index with a fresh timestamp and new validators. fetch returns
 * downloaded bytes without storing them, and writeAtomically is there for callers that persist
 * them.
 */
package org.melvovik.drawcomic.data

import android.os.SystemClock
import android.util.LruCache
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import kotlin.math.max
import org.melvovik.drawcomic.model.trimmedOrNull
import org.melvovik.drawcomic.readBounded
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Shared mutable state lives here: debounce timestamps and in-flight futures, both used while
 * holding this object's monitor.
 */
internal object RemoteResourceCache {
    /**
     * Seconds, the same unit as fetch's intervalSeconds and the refresh timestamps stored in the
     * index.
     */
    const val ManifestRefreshIntervalSeconds = 900.0
    const val CatalogRefreshIntervalSeconds = 300.0
    /**
     * Counts retries after the first try, so at most three attempts run, with 350 ms and 700 ms
     * pauses between them.
     */
    const val RemoteFetchRetryCount = 2

    const val AutomaticRefreshDebounceMillis = 8_000L
    const val ManualRefreshDebounceMillis = 1_500L
    /**
     * Capped at 256 request keys, and an evicted key loses its debounce history.
     */
    private val lastRemoteAttemptTimestamps = LruCache<String, Long>(256)
    /**
     * A key stays here from registration until its owner completes the future, and callers that
     * join in the meantime wait on that future.
     */
    private val inFlightRequests = LinkedHashMap<String, CompletableFuture<RemoteResourceFetchResult>>()

    fun fetch(
        url: String,
        cacheRoot: File,
        cacheKey: String,
        intervalSeconds: Double,
        hasLocalFallback: Boolean,
        forceRefresh: Boolean = false,
        connectTimeoutMillis: Int = 5_000,
        readTimeoutMillis: Int = 10_000,
        validateData: ((ByteArray) -> Boolean)? = null,
        maxDownloadBytes: Int = 8 * 1024 * 1024
    ): RemoteResourceFetchResult {
        // A null or blank URL fails at once and leaves no debounce or in-flight state behind.
        val remoteUrl = url.trimmedOrNull() ?: return RemoteResourceFetchResult(status = RemoteResourceFetchStatus.Failed)
        // The cache root and the cache key are both part of the key, so the same URL cached under
        // two keys is fetched separately.
        val requestKey = "${cacheRoot.absolutePath}:$cacheKey:$remoteUrl"
        // Inside the lock, a caller either finds a running future to join or passes the interval
        // and debounce checks and registers a new one; null from run marks this caller as the
        // owner.
        val joinedRequest = synchronized(this) {
            inFlightRequests[requestKey] ?: run {
                if (!shouldStartRequestLocked(cacheRoot, cacheKey, requestKey, intervalSeconds, hasLocalFallback, forceRefresh)) {
                    // This return leaves fetch itself, not just the lock block.
                    return RemoteResourceFetchResult(status = RemoteResourceFetchStatus.Skipped)
                }

                val request = CompletableFuture<RemoteResourceFetchResult>()
                inFlightRequests[requestKey] = request
                return@run null
            }
        }

        if (joinedRequest != null) {
            return waitForInFlightRequest(joinedRequest)
        }

        // Any exception becomes Failed, so the also block always runs; an escaping exception would
        // leave the future incomplete and joiners blocked forever.
        return runCatching {
            fetchWithRetry(
                remoteUrl = remoteUrl,
                cacheRoot = cacheRoot,
                cacheKey = cacheKey,
                hasLocalFallback = hasLocalFallback,
                connectTimeoutMillis = connectTimeoutMillis,
                readTimeoutMillis = readTimeoutMillis,
                validator = validateData,
                maxBytes = maxDownloadBytes
            )
        }.getOrElse { RemoteResourceFetchResult(status = RemoteResourceFetchStatus.Failed) }.also { result ->
            synchronized(this) {
                // Removal and completion happen under the same lock that joiners use to find the
                // future.
                inFlightRequests.remove(requestKey)?.complete(result)
            }
        }
    }

    /**
     * Writes to a temporary file in the target directory and then renames it, so the target holds
     * either its old contents or the complete new bytes; every error is swallowed here.
     */
    fun writeAtomically(file: File, bytes: ByteArray) {
        runCatching {
            // A file with no parent throws here, and runCatching turns that into a silent no-op.
            val parent = requireNotNull(file.parentFile)
            parent.mkdirs()
            val temporaryFile = File.createTempFile("remote-", ".tmp", parent)
            try {
                temporaryFile.writeBytes(bytes)
                if (!temporaryFile.renameTo(file)) {
                    throw IOException("Unable to cache remote resource")
                }
            } finally {
                // After a successful rename the temporary path is gone, so this delete only
                // matters when writing or renaming failed.
                temporaryFile.delete()
            }
        }
    }

    fun writeTextAtomically(file: File, text: String) {
        writeAtomically(file, text.toByteArray(Charsets.UTF_8))
    }

    /**
     * An interrupted wait or an exceptional completion counts as Failed for the joining caller.
     */
    private fun waitForInFlightRequest(request: CompletableFuture<RemoteResourceFetchResult>): RemoteResourceFetchResult =
        runCatching { request.get() }.getOrElse {
            RemoteResourceFetchResult(status = RemoteResourceFetchStatus.Failed)
        }

    /**
     * Runs under the object's lock, and records the attempt time only when it lets a request
     * start.
     */
    private fun shouldStartRequestLocked(
        cacheRoot: File,
        cacheKey: String,
        requestKey: String,
        refreshIntervalSeconds: Double,
        hasLocalFallback: Boolean,
        forceRefresh: Boolean
    ): Boolean {
        // The interval gate applies only when a local copy exists, the call isn't forced and the
        // interval is positive; for example, a 300 s interval with the last refresh 200 s ago
        // returns false.
        if (hasLocalFallback && !forceRefresh && refreshIntervalSeconds > 0.0) {
            if (!shouldRefresh(cacheRoot, cacheKey, refreshIntervalSeconds)) {
                return false
            }
        }

        val now = SystemClock.elapsedRealtime()
        // Forced calls are still debounced, over a shorter window: a forced call 1000 ms after the
        // last attempt is skipped, and one at 2000 ms proceeds. elapsedRealtime is monotonic, so
        // wall-clock changes don't affect this.
        val debounceWindow = if (forceRefresh) ManualRefreshDebounceMillis else AutomaticRefreshDebounceMillis
        val lastAttemptAt = lastRemoteAttemptTimestamps.get(requestKey)
        if (lastAttemptAt != null && now - lastAttemptAt < debounceWindow) {
            return false
        }

        lastRemoteAttemptTimestamps.put(requestKey, now)
        return true
    }
    private fun fetchWithRetry(
        remoteUrl: String,
        cacheRoot: File,
        cacheKey: String,
        hasLocalFallback: Boolean,
        connectTimeoutMillis: Int,
        readTimeoutMillis: Int,
        validator: ((ByteArray) -> Boolean)?,
        maxBytes: Int
    ): RemoteResourceFetchResult {
        var attempt = 0
        while (true) {
            val result = runCatching {
                openConnection(
                    remoteUrl = remoteUrl,
                    cacheRoot = cacheRoot,
                    cacheKey = cacheKey,
                    connectTimeoutMillis = connectTimeoutMillis,
                    readTimeoutMillis = readTimeoutMillis,
                    hasLocalFallback = hasLocalFallback,
                    validator = validator,
                    maxBytes = maxBytes
                )
            }
            // Any returned result ends the loop, including Failed from a validator or a
            // non-retryable status; only thrown errors reach the retry check.
            val successResult = result.getOrNull()
            if (successResult != null) {
                return successResult
            }

            // Only IOException retries, which covers network errors and the exception
            // openConnection throws for 408, 429 and 5xx.
            if (!shouldRetryFailure(result.exceptionOrNull()) || attempt >= RemoteFetchRetryCount) {
                return RemoteResourceFetchResult(status = RemoteResourceFetchStatus.Failed)
            }

            attempt += 1
            Thread.sleep(350L * max(1, attempt))
        }
    }

    private fun openConnection(
        remoteUrl: String,
        cacheRoot: File,
        cacheKey: String,
        connectTimeoutMillis: Int,
        readTimeoutMillis: Int,
        hasLocalFallback: Boolean,
        validator: ((ByteArray) -> Boolean)?,
        maxBytes: Int
    ): RemoteResourceFetchResult {
        // The index is reread from disk on every attempt.
        val metadata = loadCacheIndex(cacheRoot).metadata[cacheKey]
        val connection = URL(remoteUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = connectTimeoutMillis
        connection.readTimeout = readTimeoutMillis
        connection.requestMethod = "GET"
        connection.useCaches = false
        // Validators are sent only when a local copy exists, because a 304 without one would leave
        // nothing to serve.
        metadata?.eTag?.takeIf { hasLocalFallback }?.let { connection.setRequestProperty("If-None-Match", it) }
        metadata?.lastModified?.takeIf { hasLocalFallback }?.let { connection.setRequestProperty("If-Modified-Since", it) }

        try {
            val responseCode = connection.responseCode
            // A 304 with no local fallback falls through and ends as Failed, since it is neither
            // 2xx nor retryable.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED && hasLocalFallback) {
                markRefreshSuccess(cacheRoot, cacheKey, connection)
                return RemoteResourceFetchResult(status = RemoteResourceFetchStatus.NotModified)
            }

            if (responseCode in 200..299) {
                val data = connection.inputStream.use { it.readBounded(maxBytes) }
                // A rejected payload leaves the index untouched, so the interval gate won't
                // suppress the next call.
                if (validator != null && !validator(data)) {
                    return RemoteResourceFetchResult(status = RemoteResourceFetchStatus.Failed)
                }
                markRefreshSuccess(cacheRoot, cacheKey, connection)
                return RemoteResourceFetchResult(data = data, status = RemoteResourceFetchStatus.Modified)
            }

            if (shouldRetryHttpStatus(responseCode)) {
                throw IOException("Retryable HTTP $responseCode")
            }
            return RemoteResourceFetchResult(status = RemoteResourceFetchStatus.Failed)
        } finally {
            // Runs on every path, including the retryable throw.
            connection.disconnect()
        }
    }

    private fun shouldRetryFailure(error: Throwable?): Boolean = error is IOException

    private fun shouldRetryHttpStatus(statusCode: Int): Boolean =
        statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT ||
            statusCode == 429 ||
            statusCode in 500..599

    private fun shouldRefresh(cacheRoot: File, cacheKey: String, refreshIntervalSeconds: Double): Boolean {
        val lastRefresh = loadCacheIndex(cacheRoot).timestamps[cacheKey] ?: return true
        val now = System.currentTimeMillis() / 1000.0
        return now - lastRefresh >= refreshIntervalSeconds
    }

    private fun loadCacheIndex(cacheRoot: File): CacheIndex {
        val indexFile = File(cacheRoot, "cache_index.json")
        // A missing or unparsable index reads as empty, which means refresh now and send no
        // conditional headers.
        if (!indexFile.exists()) {
            return CacheIndex()
        }

        return runCatching {
            val json = JSONObject(indexFile.readText(Charsets.UTF_8))
            CacheIndex(
                timestamps = json.optJSONObject("refreshTimestamps").toDoubleMap().toMutableMap(),
                metadata = json.optJSONObject("remoteMetadata")?.let { metadataJson ->
                    buildMap {
                        metadataJson.keys().forEach { cacheKey ->
                            val item = metadataJson.optJSONObject(cacheKey) ?: return@forEach
                            put(
                                cacheKey,
                                CachedRemoteMetadata(
                                    eTag = item.optionalString("eTag"),
                                    lastModified = item.optionalString("lastModified")
                                )
                            )
                        }
                    }
                }.orEmpty().toMutableMap()
            )
        }.getOrElse { CacheIndex() }
    }
    private fun saveCacheIndex(cacheRoot: File, index: CacheIndex) {
        val refreshTimestamps = JSONObject().apply {
            index.timestamps.forEach { (key, value) -> put(key, value) }
        }
        val remoteMetadata = JSONObject().apply {
            index.metadata.forEach { (key, value) ->
                put(
                    key,
                    JSONObject()
                        .put("eTag", value.eTag)
                        .put("lastModified", value.lastModified)
                )
            }
        }
            val json = JSONObject()
                .put("refreshTimestamps", refreshTimestamps)
                .put("remoteMetadata", remoteMetadata)
        writeTextAtomically(File(cacheRoot, "cache_index.json"), json.toString())
    }

    /**
     * Uses the same monitor as synchronized(this) in fetch, which serializes this
     * read-modify-write of the index within the process.
     */
    @Synchronized
    private fun markRefreshSuccess(cacheRoot: File, cacheKey: String, connection: HttpURLConnection) {
        val index = loadCacheIndex(cacheRoot)
        index.timestamps[cacheKey] = System.currentTimeMillis() / 1000.0

        val metadata = CachedRemoteMetadata(
            eTag = connection.getHeaderField("ETag"),
            lastModified = connection.getHeaderField("Last-Modified")
        )
        // If the response has neither header, older validators are kept and only the timestamp
        // changes.
        if (metadata.eTag != null || metadata.lastModified != null) {
            index.metadata[cacheKey] = metadata
        }

        saveCacheIndex(cacheRoot, index)
    }

    private data class CacheIndex(
        val timestamps: MutableMap<String, Double> = mutableMapOf(),
        val metadata: MutableMap<String, CachedRemoteMetadata> = mutableMapOf()
    )
}

// At most two remote catalog loads run at the same time.
private val remoteCatalogSlots = Semaphore(2)

/**
 * A permit is held for the whole load, suspensions included, and load runs on the IO dispatcher.
 */
suspend fun <T> withRemoteCatalogWorker(
    load: suspend () -> T,
): T = remoteCatalogSlots.withPermit {
    withContext(Dispatchers.IO) { load() }
}

/**
 * A null object gives an empty map, and values that aren't numbers become NaN through optDouble.
 */
internal fun JSONObject?.toDoubleMap(): Map<String, Double> = buildMap {
    this@toDoubleMap?.let { json ->
        json.keys().forEach { key -> put(key, json.optDouble(key)) }
    }
}

private fun JSONObject.optionalString(key: String): String? {
    return optString(key).trimmedOrNull()
}
