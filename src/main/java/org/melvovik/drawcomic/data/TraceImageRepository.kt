/*
 * Loads trace template images as bitmaps through three layers: an in-memory LRU per size tier,
 * files under noBackupFilesDir, and an HTTP download. Each request is keyed by identity() and
 * serialized per key with a reference-counted mutex. Disk reads run on a two-thread dispatcher,
 * and a download happens only when nothing on disk decodes. Downloads land in an originals
 * directory, and smaller sizes are decoded from them and kept as PNG thumbnails. Disk writes are
 * tallied per directory and pruned oldest first; recent failures hold off retries for a short
 * cooldown; and prefetchPages reads thumbnails ahead, with network use tied to the connection
 * type.
 */
package org.melvovik.drawcomic.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.LruCache
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import org.melvovik.drawcomic.ArtworkReference
import org.melvovik.drawcomic.readBounded
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.TraceTemplate
import org.melvovik.drawcomic.model.preferredImageFileName
import org.melvovik.drawcomic.model.remoteImageUrl
import org.melvovik.drawcomic.model.resolvedImageAssetKey

/**
 * Process-wide instance using the default HttpURLConnection factory.
 */
val traceImages = TraceImageRepository()

/**
 * openConnection can be injected, so a caller can supply the connection used in place of
 * URL.openConnection.
 */
class TraceImageRepository(
    private val openConnection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    // Budgets are in bytes because bitmapCache sizes entries by allocationByteCount; Thumbnail and
    // LockedThumbnail share this cache under different keys.
    private val thumbnails = bitmapCache(24 * MiB)
    private val originals = bitmapCache(40 * MiB)
    // Recent download failures per asset key, capped at 256 entries, which downloadImage consults
    // for its cooldown.
    internal val failures = LruCache<String, Failure>(256)
    // Per-key mutexes with user counts, guarded by synchronizing on the map itself.
    private val assetLocks = mutableMapOf<String, AssetLock>()
    // At most two disk reads and decodes run at once, three downloads, and one read-ahead walk.
    private val diskWorkers = Dispatchers.IO.limitedParallelism(2)
    private val downloadSlots = Semaphore(3)
    private val readAheadSlot = Semaphore(1)
    private val diskPruneLock = Any()
    // Bytes written per directory since its last prune. Only 16 directories are tracked, and an
    // evicted one is pruned on its next write.
    private val uncountedWrites = LruCache<String, Long>(16)
    private val legacyKeyPattern = Regex("")

    // Cache key prefixed by cacheDirectoryName: the remote URL when one resolves, otherwise local:
    // plus the legacy file path.
    internal fun identity(
        template: TraceTemplate,
        configuration: TraceDrawingKitConfiguration,
    ): String {
        val location = remoteUrl(template, configuration) ?: "local:${legacyImagePath(template, configuration)}"
        return "${configuration.cacheDirectoryName}:$location"
    }

    internal fun cached(key: String, size: TraceImageSize): Bitmap? =
        memoryCache(size)["$key:${size.name}"]

    internal suspend fun loadOriginalImage(
        context: Context,
        template: TraceTemplate,
        configuration: TraceDrawingKitConfiguration,
    ): Bitmap? = load(context, template, configuration, TraceImageSize.Original)

    internal suspend fun load(
        context: Context,
        template: TraceTemplate,
        configuration: TraceDrawingKitConfiguration,
        size: TraceImageSize,
        retryRequestedAt: Long = 0L,
    ): Bitmap? = loadImage(context, template, configuration, size, retryRequestedAt, null)

    // Walks up to ReadAheadPages pages in direction (e.g. +1 or -1) as thumbnails, stopping at the
    // list end or at the first page that is neither free nor unlocked. The network is allowed
    // while every earlier page loaded and offset is within networkDepth. The first null turns it
    // off, but later pages can still come from disk.
    internal suspend fun prefetchPages(
        context: Context,
        pages: List<TraceTemplate>,
        configuration: TraceDrawingKitConfiguration,
        currentPage: Int,
        direction: Int,
        isProUnlocked: Boolean,
        networkDepth: () -> Int = { networkReadAheadDepth(context) },
    ) {
        // Concurrent read-ahead calls wait here, so only one walk runs at a time.
        readAheadSlot.acquire()
        try {
            var network = true
            for (offset in 1..ReadAheadPages) {
                currentCoroutineContext().ensureActive()
                val template = pages.getOrNull(currentPage + direction * offset) ?: break
                if (!template.isFree && !isProUnlocked) break
                // Passing a lambda marks the load as speculative; it is evaluated just before the
                // request, so networkDepth reflects the connection at that moment.
                val bitmap = loadImage(context, template, configuration, TraceImageSize.Thumbnail, 0L) {
                    network && offset <= networkDepth()
                }
                if (bitmap == null) network = false
            }
        } finally {
            readAheadSlot.release()
        }
    }

    // Depth is 0 without a validated, non-roaming network and the full 3 on an unmetered one. On a
    // metered one it is 0 with background data restricted and 1 otherwise.
    private fun networkReadAheadDepth(context: Context): Int {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return 0
        val network = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return 0
        val validatedNetwork = network.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
            network.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        return when {
            !validatedNetwork -> 0
            network.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) -> ReadAheadPages
            connectivity.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> 0
            else -> 1
        }
    }

    // Checks memory, then checks it again under the per-key lock. A caller that waited on
    // another's load reuses that bitmap instead of repeating disk or network work.
    private suspend fun loadImage(
        context: Context,
        template: TraceTemplate,
        configuration: TraceDrawingKitConfiguration,
        size: TraceImageSize,
        retryRequestedAt: Long,
        allowSpeculativeDownload: (() -> Boolean)?,
    ): Bitmap? {
        val assetKey = identity(template, configuration)
        cached(assetKey, size)?.let { return it }
        return withAssetLock(assetKey) {
            cached(assetKey, size)?.let { return@withAssetLock it }
            val (asset, cachedBitmap) = withContext(diskWorkers) {
                val storedAsset = asset(context, template, configuration, assetKey, size)
                storedAsset to readCachedImage(storedAsset, size)
            }
            // Downloads only when nothing on disk decoded.
            val bitmap = cachedBitmap ?: downloadImage(asset, size, retryRequestedAt, allowSpeculativeDownload)
                ?: return@withAssetLock null
            val cache = memoryCache(size)
            // Bitmaps larger than the whole cache are returned without being cached.
            if (bitmap.allocationByteCount <= cache.maxSize()) {
                cache.put("$assetKey:${size.name}", bitmap)
            }
            bitmap
        }
    }

    // The map entry lives while any caller holds or waits on it; the last user removes it, so the
    // map does not keep an entry for every key ever seen.
    private suspend fun <T> withAssetLock(key: String, action: suspend () -> T): T {
        val lock = synchronized(assetLocks) {
            assetLocks.getOrPut(key) { AssetLock() }.also { it.users++ }
        }
        return try {
            lock.mutex.withLock { action() }
        } finally {
            synchronized(assetLocks) {
                lock.users--
                if (lock.users == 0) assetLocks.remove(key)
            }
        }
    }

    // Pairs the bitmap with the raw bytes of the original file, else the legacy file, read through
    // readBounded with a 64 MiB limit. The bytes are null when neither file reads.
    internal fun originalReference(
        context: Context,
        template: TraceTemplate,
        configuration: TraceDrawingKitConfiguration,
        bitmap: Bitmap,
    ): ArtworkReference {
        val asset = asset(context, template, configuration, identity(template, configuration), TraceImageSize.Original)
        return (sequenceOf(asset.original, asset.legacy)).firstNotNullOfOrNull { imageFile ->
            runCatching {
                imageFile.inputStream().use { it.readBounded(64 * MiB) }
            }.getOrNull()
        }?.let { ArtworkReference(bitmap, it) }
            ?: ArtworkReference(bitmap, null)
    }

    // Only memory is cleared; disk files and recorded failures stay.
    fun clearMemoryCache() {
        thumbnails.evictAll()
        originals.evictAll()
    }

    private fun bitmapCache(maxBytes: Int) = object : LruCache<String, Bitmap>(maxBytes) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
    }

    private fun memoryCache(size: TraceImageSize) =
        if (size == TraceImageSize.Original) originals else thumbnails

    // Builds the file set for one asset: the original under originals, a thumbnail file named with
    // size.maxEdge unless the size is Original, and the legacy path under filesDir.
    private fun asset(
        context: Context,
        template: TraceTemplate,
        configuration: TraceDrawingKitConfiguration,
        assetKey: String,
        size: TraceImageSize,
    ): Asset {
        val location = assetKey.removePrefix("${configuration.cacheDirectoryName}:")
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(location.toByteArray())
            .joinToString("") { "".format(it) }
        val directory = File(context.noBackupFilesDir, "${configuration.cacheDirectoryName}/trace_images")
        val original = File(directory, "originals/$digest.image")
        val thumbnail = if (size == TraceImageSize.Original) {
            null
        } else {
            File(directory, "thumbnails/$digest-${size.maxEdge}.png")
        }
        val legacy = File(context.filesDir, legacyImagePath(template, configuration))
        return Asset(assetKey, remoteUrl(template, configuration), original, thumbnail, legacy)
    }

    // Absolute http or https URLs are kept; relative ones are joined with a slash to the
    // template's imageBaseUrl or the configuration's baseUrl. Any fragment after # is dropped.
    private fun remoteUrl(
        template: TraceTemplate,
        configuration: TraceDrawingKitConfiguration,
    ): String? {
        val raw = template.remoteImageUrl
            ?: configuration.resolveRemoteUrl(
                template.imagePath,
                null,
                template.imageName,
            )
            ?: return null
        val absolute = if (raw.startsWith("https://") || raw.startsWith("http://")) {
            raw
        } else {
            "${(template.imageBaseUrl ?: configuration.baseUrl).trimEnd(*charArrayOf())}/${raw.trimStart(*charArrayOf())}"
        }
        return absolute.substringBefore('#')
    }

    // The extension comes from the preferred file name, lowercased, and anything other than png,
    // jpg or jpeg becomes png; e.g. photo.JPG gives jpg and art.webp gives png. Trace library
    // categories use the first library's scope; others use the workspace scope under
    // trace_templates.
    private fun legacyImagePath(
        template: TraceTemplate,
        configuration: TraceDrawingKitConfiguration,
    ): String {
        val extension = template.preferredImageFileName.substringAfterLast('.', "png")
            .lowercase()
            .let { if (it in setOf("png", "jpg", "jpeg", "")) it else "png" }
        val fileKey = "${legacyKeyPattern.replace(template.resolvedImageAssetKey, "_")}.$extension"
        val library = configuration.traceLibraries?.firstOrNull()
        return if (template.category.rawValue.startsWith("trace_library") && library != null) {
            val scope = configuration.cacheScopeName(
                template.libraryCatalogName ?: library.jsonName,
                template.imageBaseUrl ?: configuration.baseUrl,
            )
            "${configuration.cacheDirectoryName}/trace_library/$scope/images/$fileKey"
        } else {
            val scope = configuration.cacheScopeName(configuration.workspace?.jsonName, configuration.baseUrl)
            "${configuration.cacheDirectoryName}/trace_templates/$scope/images/images/$fileKey"
        }
    }

    // Tries the stored thumbnail first, then the original decoded to this size (which also writes
    // a thumbnail). Last comes the legacy file, which is moved into the originals location and
    // counted against the disk budget. For Original there is no thumbnail file, so the original is
    // decoded directly.
    private fun readCachedImage(asset: Asset, size: TraceImageSize): Bitmap? {
        asset.thumbnail?.let { thumbnail ->
            readImage(thumbnail, size)?.let { return it }
        }
        readImage(asset.original, size)?.let { return persistThumbnail(asset, it) }
        if (!asset.legacy.isFile) return null
        decode(asset.legacy, size)?.let { bitmap ->
            asset.original.parentFile?.mkdirs()
            // If the rename fails, the decoded bitmap is still returned and the legacy file stays
            // where it is.
            if (asset.legacy.renameTo(asset.original)) {
                recordDiskWrite(asset.original, OriginalDiskBytes)
            }
            return persistThumbnail(asset, bitmap)
        }
        return null
    }

    // A file that exists but does not decode is deleted, so the next load falls through to another
    // source.
    private fun readImage(file: File, size: TraceImageSize): Bitmap? {
        if (!file.isFile) return null
        touch(file)
        val bitmap = decode(file, size)
        if (bitmap == null) file.delete()
        return bitmap
    }

    private fun decode(file: File, size: TraceImageSize): Bitmap? =
        decodeWithin(ImageDecoder.createSource(file), size.maxEdge)

    private suspend fun downloadImage(
        asset: Asset,
        size: TraceImageSize,
        retryRequestedAt: Long,
        allowSpeculativeDownload: (() -> Boolean)?,
    ): Bitmap? {
        val url = asset.url ?: return null
        val speculative = allowSpeculativeDownload != null
        // Skips while a failure is under 15 seconds old. The exceptions are a retryRequestedAt
        // later than the failure and a foreground load after a read-ahead failure. E.g. a failure
        // at 10,000 blocks a plain retry at 20,000 but not at 26,000.
        failures[asset.key]?.let {
            if ((speculative || !it.speculative) && retryRequestedAt <= it.time &&
                SystemClock.elapsedRealtime() - it.time < FailureCooldownMillis
            ) return null
        }
        // Read-ahead never waits for a slot; foreground loads suspend until one frees.
        if (speculative) {
            if (!downloadSlots.tryAcquire()) return null
        } else {
            downloadSlots.acquire()
        }
        val downloaded = try {
            // Read-ahead gives up if it took the last slot, so at most two of the three slots go
            // to speculation and one stays free for foreground loads.
            if (speculative && downloadSlots.availablePermits == 0) return null
            withContext(Dispatchers.IO) {
                // The speculative check runs on the IO thread right before the request; false
                // skips the download without recording a failure.
                if (allowSpeculativeDownload?.invoke() == false) return@withContext false
                try {
                    download(url, asset.original)
                    recordDiskWrite(asset.original, OriginalDiskBytes)
                    true
                } catch (e: IOException) {
                    // Only an IOException is recorded as a failure, and the flag records whether
                    // it came from read-ahead.
                    failures.put(asset.key, Failure(SystemClock.elapsedRealtime(), speculative))
                    false
                }
            }
        } finally {
            downloadSlots.release()
        }
        if (!downloaded) return null

        // A downloaded file that will not decode is deleted by readImage and counted as a failure;
        // a good one clears any earlier failure.
        return withContext(diskWorkers) {
            readImage(asset.original, size).also { bitmap ->
                if (bitmap == null) {
                    failures.put(asset.key, Failure(SystemClock.elapsedRealtime(), speculative))
                } else {
                    failures.remove(asset.key)
                }
            }?.let { persistThumbnail(asset, it) }
        }
    }

    // Limits are 5 s to connect, 10 s per read, a 30 s overall deadline checked between reads, and
    // 64 MiB for the declared length or the bytes received. A breach, a non-200 status, a length
    // mismatch, or data BitmapFactory cannot size throws IOException before the rename, so the
    // destination is left as it was.
    private fun download(url: String, destination: File) {
        val deadline = SystemClock.elapsedRealtime() + DownloadDeadlineMillis
        val connection = openConnection(URL(url))
        connection.connectTimeout = 5_000
        connection.readTimeout = 10_000
        connection.useCaches = false
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            val declaredLength = connection.contentLengthLong
            if (declaredLength > 64L * MiB) {
                throw IOException("Trace image exceeds size limit")
            }
            destination.writeAtomically { temporary ->
                var totalBytes = 0
                var completed = false
                connection.inputStream.use { input ->
                    temporary.outputStream().buffered().use { output ->
                        val buffer = ByteArray(32 * 1024)
                        while (SystemClock.elapsedRealtime() <= deadline) {
                            val count = input.read(buffer)
                            if (count < 0) {
                                completed = true
                                break
                            }
                            totalBytes += count
                            if (totalBytes > 64 * MiB) {
                                throw IOException("Trace image exceeds size limit")
                            }
                            output.write(buffer, 0, count)
                        }
                    }
                }
                if (!completed) throw IOException("Trace image download timed out")
                // A declared length of -1 means unknown and skips this check.
                if (declaredLength >= 0 && totalBytes.toLong() != declaredLength) {
                    throw IOException("Incomplete trace image")
                }
                // Decodes only the bounds, as a cheap check that the bytes form an image.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(temporary.path, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Invalid trace image")
            }
        } finally {
            connection.disconnect()
        }
    }

    // Best effort: encoding and writing errors are swallowed, and the bitmap is returned either
    // way.
    private fun persistThumbnail(asset: Asset, bitmap: Bitmap): Bitmap {
        val thumbnail = asset.thumbnail ?: return bitmap
        runCatching {
            thumbnail.writeAtomically { temporary ->
                temporary.outputStream().buffered().use { output ->
                    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                }
            }
            recordDiskWrite(thumbnail, ThumbnailDiskBytes)
        }
        return bitmap
    }

    // The temporary .part file sits in the destination directory, so the rename stays inside one
    // directory. It is deleted in finally, which does nothing after a successful rename, and
    // recordDiskWrite also sweeps stale .part files.
    private fun File.writeAtomically(write: (File) -> Unit) {
        val directory = requireNotNull(parentFile)
        directory.mkdirs()
        val temporary = File.createTempFile("trace-", ".part", directory)
        try {
            write(temporary)
            if (!temporary.renameTo(this)) throw IOException("Unable to cache trace image")
        } finally {
            temporary.delete()
        }
    }

    // Refreshes the modification time at most once a minute; recordDiskWrite prunes by this time,
    // so files that are read stay ahead of eviction.
    private fun touch(file: File) {
        val now = System.currentTimeMillis()
        if (now - file.lastModified() >= AccessUpdateMillis) {
            file.setLastModified(now)
        }
    }

    // Prunes a directory on the first write seen for it, or once writes since the last prune reach
    // a sixteenth of the budget. For originals (256 MiB) that is every 16 MiB. Pruning deletes the
    // oldest files with the same extension, except the one just written, until the total is at
    // most 240 MiB, and also deletes .part files older than an hour.
    private fun recordDiskWrite(file: File, budget: Long) {
        synchronized(diskPruneLock) {
            val directory = requireNotNull(file.parentFile)
            val pending = uncountedWrites[directory.path]
            val length = file.length()
            // Writes are only tallied until a sixteenth of the budget has accumulated; then the directory is pruned.
            if (pending != null && pending + length < budget / 16) {
                uncountedWrites.put(directory.path, pending + length)
                return
            }
            uncountedWrites.put(directory.path, 0L)
            val files = directory.listFiles().orEmpty()
            val staleTemporaryLimit = System.currentTimeMillis() - 60 * 60_000L
            files.filter { it.extension == "part" && it.lastModified() < staleTemporaryLimit }
                .forEach(File::delete)
            var totalBytes: Long
            val managed = files.filter { it.extension == file.extension }.also {
                totalBytes = it.fold(0L) { total, candidate -> total + candidate.length() }
            }
            val targetBytes = budget - budget / 16
            if (totalBytes <= targetBytes) return
            managed.sortedBy { it.lastModified() }.forEach { candidate ->
                if (totalBytes <= targetBytes) return
                if (candidate == file) return@forEach
                val bytes = candidate.length()
                if (candidate.delete()) totalBytes -= bytes
            }
        }
    }

    // time is SystemClock.elapsedRealtime in milliseconds.
    internal data class Failure(val time: Long, val speculative: Boolean)

    class Asset(
        val key: String,
        val url: String?,
        val original: File,
        val thumbnail: File?,
        val legacy: File,
    )

    // users counts the callers holding or waiting on mutex, and changes only under the assetLocks
    // monitor.
    private class AssetLock(
        val mutex: Mutex = Mutex(),
        var users: Int = 0,
    )

    // Disk budgets apply per directory, in bytes.
    private companion object {
        const val MiB = 1024 * 1024
        const val OriginalDiskBytes = 256L * MiB
        const val ThumbnailDiskBytes = 64L * MiB
        const val AccessUpdateMillis = 60_000L
        const val DownloadDeadlineMillis = 30_000L
        const val FailureCooldownMillis = 15_000L
        const val ReadAheadPages = 3
    }
}

/**
 * A software bitmap whose longer side is at most [maxEdge]; an unreadable image gives null.
 */
internal fun decodeWithin(source: ImageDecoder.Source, maxEdge: Int): Bitmap? {
    return try {
        ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE)
            val longestEdge = maxOf(info.size.width, info.size.height)
            if (longestEdge > maxEdge) {
                // Scales so the longer side equals maxEdge, e.g. 8000×6000 with 4096 gives scale
                // 0.512 and 4096×3072; each side stays at least 1 px.
                val scale = maxEdge.toDouble() / longestEdge
                decoder.setTargetSize(
                    (info.size.width * scale).roundToInt().coerceAtLeast(1),
                    (info.size.height * scale).roundToInt().coerceAtLeast(1),
                )
            }
        }
    } catch (e: IOException) {
        // Only IOException and IllegalArgumentException become null; other exceptions propagate.
        null
    } catch (e: IllegalArgumentException) {
        null
    }
}
