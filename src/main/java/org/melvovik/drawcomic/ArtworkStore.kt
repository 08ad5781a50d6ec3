/*
 * Keeps a library of artworks on disk, with each archive and its JPEG cover in an active or a
 * trash folder, and publishes the library as a state flow. Edits from update go into an in-memory
 * pending map and are written by a save job that waits 350 ms, while structural operations run
 * through commit under one mutex and flush pending edits first. The pending map and the save job
 * are touched from main-dispatcher coroutines, and file work moves to the IO dispatcher. Failed
 * background saves surface only as a Unit signal on saveErrors.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AtomicFile
import androidx.compose.ui.unit.IntSize
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.melvovik.drawcomic.drawing.CanvasImageRenderer
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.PaperSize
import org.melvovik.drawcomic.model.TraceTemplate

class ArtworkStore(
    private val context: Context,
    private val root: File = File(context.filesDir, "artworks"),
) {
    private val activeDirectory = File(root, "active")
    private val trashDirectory = File(root, "trash")
    private val defaults = context.getSharedPreferences("artwork.library", Context.MODE_PRIVATE)
    private val io = Mutex()
    /**
     * Coroutines launched here start on the main thread, so code that runs before or after their
     * IO blocks (the pending map, saveTask) stays on that thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var saveTask: Job? = null
    /**
     * Holds at most one unsaved snapshot per artwork id, and insertion order sets the order in
     * which flushPending writes them.
     */
    private val pending = linkedMapOf<String, PendingSave>()
    internal val mutableLibrary = MutableStateFlow(ArtworkLibrary())
    /**
     * tryEmit never suspends, and with one buffered slot a burst of failures can collapse into a
     * single signal.
     */
    private val mutableSaveErrors = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    internal val covers = CoverCache()

    val library: StateFlow<ArtworkLibrary> = mutableLibrary.asStateFlow()
    val saveErrors: SharedFlow<Unit> = mutableSaveErrors.asSharedFlow()

    fun sortByCreation(): Boolean = defaults.getBoolean("sortByCreation", false)

    fun setSortByCreation(value: Boolean) {
        defaults.edit().putBoolean("sortByCreation", value).apply()
    }

    /**
     * Runs once per process: it does nothing when an artwork is already open or when either side
     * is under 2 px. With no stored artworks it migrates the legacy session into a first artwork
     * numbered after the trash; otherwise it reopens the remembered id, or the most recently
     * modified one.
     */
    suspend fun prepare(size: IntSize) = commit {
        if (mutableLibrary.value.current != null || size.width < 2 || size.height < 2) return@commit
        publish(withContext(Dispatchers.IO) {
            activeDirectory.mkdirs()
            trashDirectory.mkdirs()
            val trash = listFiles(trashDirectory)
            val active = listFiles(activeDirectory)
            if (active.isEmpty()) {
                val migrated = migrateLegacy(newArtwork(size, nextNumber(active, trash)))
                write(migrated, true)
                ArtworkLibrary(migrated, listOf(migrated.info), trash)
            } else {
                val currentId = defaults.getString("current", null)
                ArtworkLibrary(load((active.firstOrNull { it.id == currentId } ?: active.first()).id), active, trash)
            }
        })
    }

    /**
     * Applies only to the open artwork and returns early when the transform yields an equal value.
     * Nothing is written here; the snapshot is queued and the save job is armed.
     */
    fun update(
        id: String,
        edited: Boolean = true,
        refreshThumbnail: Boolean = true,
        transform: (Artwork) -> Artwork,
    ) {
        val value = mutableLibrary.value
        val current = value.current ?: return
        if (current.info.id != id) return
        var artwork = transform(current)
        if (artwork == current) return
        // modifiedAt is kept strictly increasing so the list order is stable, e.g. a stored 1000
        // with the clock also at 1000 gives 1001.
        if (edited) artwork = artwork.copy(
            info = artwork.info.copy(modifiedAt = maxOf(System.currentTimeMillis(), current.info.modifiedAt + 1)),
        )
        // A thumbnail refresh already queued for this id is kept even when the newer edit does not
        // ask for one.
        pending[id] = PendingSave(artwork, refreshThumbnail || pending[id]?.refreshThumbnail == true)
        val active = if (edited) value.active.map { if (it.id == id) artwork.info else it }.sorted() else value.active
        mutableLibrary.value = value.copy(current = artwork, active = active)
        scheduleSave()
    }

    /**
     * The name is trimmed and cut to 128 characters, and blank text clears it to null.
     */
    fun rename(id: String, text: String) {
        val name = text.trim().take(128).ifEmpty { null }
        if (mutableLibrary.value.current?.info?.id == id) {
            update(id, refreshThumbnail = false) {
                it.copy(info = it.info.copy(name = name))
            }
            return
        }
        // A closed artwork is loaded, renamed and rewritten without touching its cover or
        // modifiedAt, so its list position does not change; any failure only emits a save error.
        scope.launch { try {
            commit {
                val renamed = withContext(Dispatchers.IO) {
                    val stored = load(id)
                    stored.copy(info = stored.info.copy(name = name)).also { write(it, false) }
                }
                val value = mutableLibrary.value
                mutableLibrary.value = value.copy(active = value.active.map { if (it.id == id) renamed.info else it })
            }
        } catch (error: CancellationException) {
            throw error
        } catch (exception: Exception) {
            mutableSaveErrors.tryEmit(Unit)
        } }
    }

    suspend fun changeReference(
        id: String,
        reference: ArtworkReference?,
        template: TraceTemplate? = null,
    ) {
        val current = mutableLibrary.value.current ?: return
        if (current.info.id != id) return
        // The hashes are computed off the main thread, so the open artwork may change meanwhile,
        // which the identity check below detects.
        val nextHash = withContext(Dispatchers.IO) { reference?.hash }
        val oldHash = withContext(Dispatchers.IO) { current.reference?.hash }
        // Applied only if the reference was not replaced while hashing.
        update(id) { stored ->
            if (stored.reference !== current.reference) return@update stored
            // The old reference is archived under its hash only when it differs from the new one
            // and is not yet recorded, e.g. old hash a, new hash b, history without a gives a
            // mapped to the old reference; clearing the reference also archives it.
            val archived = if (oldHash != null && oldHash != nextHash && oldHash !in stored.referenceHistory) {
                stored.referenceHistory + (oldHash to requireNotNull(current.reference))
            } else stored.referenceHistory
            stored.copy(
                stored.info,
                stored.drawing,
                template,
                reference,
                stored.referenceMode,
                stored.cornerReferenceLayout,
                stored.viewportSnapshot,
                false,
                stored.referenceOpacity,
                archived,
            )
        }
    }

    /**
     * Pending edits are written before the new artwork becomes current, so they are saved to the
     * artwork they belong to.
     */
    suspend fun create(size: IntSize, paper: PaperSize? = null) = commit {
        flushPending()
        val value = mutableLibrary.value
        val blank = newArtwork(size, nextNumber(value.active, value.trash))
        val artwork = blank.copy(drawing = blank.drawing.copy(paper = paper))
        withContext(Dispatchers.IO) { write(artwork, true) }
        val updated = mutableLibrary.value
        publish(updated.copy(current = artwork, active = (updated.active + artwork.info).sorted()))
    }

    suspend fun open(id: String) = commit {
        val value = mutableLibrary.value
        if (value.current?.info?.id == id) return@commit
        // Throws IllegalArgumentException for an id that is not in the active list.
        require(value.active.any { it.id == id })
        flushPending()
        val opened = withContext(Dispatchers.IO) { load(id) }
        publish(mutableLibrary.value.copy(current = opened))
    }

    /**
     * Does nothing for an id that is not active. The library is read again after the file work
     * because update does not take the mutex and may have changed it.
     */
    suspend fun moveToTrash(id: String, size: IntSize) = commit {
        flushPending()
        val loaded = mutableLibrary.value
        val index = loaded.active.indexOfFirst { it.id == id }
        if (index < 0) return@commit
        val nextActive = loaded.active.filterNot { it.id == id }
        val wasCurrent = loaded.current?.info?.id == id
        val replacement = withContext(Dispatchers.IO) {
            move(id, toTrash = true)
            // A current artwork other than the trashed one stays open. Trashing the last active
            // artwork creates and writes a fresh blank one, and otherwise the neighbour at the
            // same position opens: in [A, B, C], trashing C opens B and trashing B opens C.
            when {
                loaded.current?.info?.id != id -> loaded.current
                nextActive.isEmpty() -> newArtwork(size, nextNumber(loaded.active, loaded.trash)).also { write(it, true) }
                else -> load(nextActive[minOf(index, nextActive.lastIndex)].id)
            }
        }
        // Drops any edit queued for this artwork while its files were being moved.
        pending.remove(id)
        val updated = mutableLibrary.value
        var active = updated.active.filterNot { it.id == id }
        if (replacement != null && active.none { it.id == replacement.info.id }) {
            active = (active + replacement.info).sorted()
        }
        // The trash entry uses the info captured before the move.
        publish(ArtworkLibrary(
            current = if (wasCurrent) replacement else updated.current,
            active = active,
            trash = (updated.trash + loaded.active[index]).sorted(),
        ))
    }

    /**
     * Only the list changes; the current artwork and the remembered id stay as they are.
     */
    suspend fun restore(id: String) = commit {
        val value = mutableLibrary.value
        val artwork = value.trash.firstOrNull { it.id == id } ?: return@commit
        withContext(Dispatchers.IO) { move(id, toTrash = false) }
        val updated = mutableLibrary.value
        mutableLibrary.value = updated.copy(active = (updated.active + artwork).sorted(), trash = updated.trash.filterNot { it.id == id })
    }

    suspend fun deletePermanently(id: String) = commit { deleteTrashed(id) }

    suspend fun emptyTrash() = commit {
        // Iterates over the trash list as it stood on entry, and each deletion checks again that
        // the id is still trashed.
        mutableLibrary.value.trash.forEach { deleteTrashed(it.id) }
    }

    /**
     * Takes the mutex directly rather than through commit, so the copy stays cancellable, and
     * returns the number of bytes copied. Mode wt truncates any existing content at the
     * destination.
     */
    suspend fun export(id: String, destination: Uri): Long = io.withLock {
        require(mutableLibrary.value.active.any { it.id == id })
        flushPending()
        withContext(Dispatchers.IO) {
            val output = requireNotNull(context.contentResolver.openOutputStream(destination, "wt"))
            output.use { target ->
                AtomicFile(file(id)).openRead().use { source -> source.copyTo(target) }
            }
        }
    }

    suspend fun import(source: Uri) {
        // The archive is parsed before the mutex is taken, so a slow read does not block saves.
        val artwork = withContext(Dispatchers.IO) {
            requireNotNull(context.contentResolver.openInputStream(source)).use { input ->
                ArtworkArchive.read(input)
            }
        }
        addImported(artwork)
    }

    suspend fun importImage(bytes: ByteArray, size: IntSize, name: String?) {
        val reference = withContext(Dispatchers.IO) { ArtworkReference.read(bytes) }
        // Number 1 only fills the field here; addImported assigns the real number.
        val artwork = newArtwork(size, 1)
        addImported(artwork.copy(
            info = artwork.info.copy(name = name?.take(128)),
            reference = reference,
        ))
    }

    suspend fun addImported(imported: Artwork) = commit {
        flushPending()
        val value = mutableLibrary.value
        // A fresh id lets the same archive be imported twice as separate artworks, and the stored
        // size is taken from the drawing.
        val artwork = imported.copy(
            info = imported.info.copy(
                id = UUID.randomUUID().toString(),
                number = nextNumber(value.active, value.trash),
                width = imported.drawing.width,
                height = imported.drawing.height,
            ),
        )
        withContext(Dispatchers.IO) { write(artwork, true) }
        val updated = mutableLibrary.value
        publish(updated.copy(current = artwork, active = (updated.active + artwork.info).sorted()))
    }

    /**
     * Thumbnails are cached in [covers] and rendered without holding [io].
     */
    suspend fun thumbnail(info: ArtworkInfo, trashed: Boolean): Bitmap {
        // The key holds the whole info value, so any change such as a new modifiedAt misses the
        // cache and renders again.
        val key = info to trashed
        covers[key]?.let { return it }
        // Unsaved edits of the open artwork are rendered from memory instead of the stored cover.
        val current = mutableLibrary.value.current?.takeIf {
            !trashed && it.info == info && pending[info.id]?.refreshThumbnail == true
        }
        return withContext(Dispatchers.IO) {
            // decodeFile yields null for a missing or unreadable cover, and the archive is then
            // loaded and rendered instead.
            val stored = if (current == null) BitmapFactory.decodeFile(thumbnailFile(info.id, trashed).path) else null
            val bitmap = stored ?: (current ?: ArtworkArchive.load(
                file(info.id, trashed),
                CanvasPreferences.opacity(context),
            )).let { CanvasImageRenderer.thumbnail(it.drawing, it.reference?.bitmap, it.referenceOpacity) }
            bitmap.also { covers.put(key, it) }
        }
    }

    /**
     * Writes queued edits as soon as the mutex is free, reporting failures the same way as the
     * save job.
     */
    fun flushSoon() {
        scope.launch { try {
            io.withLock { flushPending() }
        } catch (error: CancellationException) {
            throw error
        } catch (exception: Exception) {
            mutableSaveErrors.tryEmit(Unit)
        } }
    }

    /**
     * A running job is not restarted, so edits during its 350 ms wait are written together at its
     * end.
     */
    private fun scheduleSave() {
        if (saveTask?.isActive == true) return
        saveTask = scope.launch {
            var flushed = false
            try {
                delay(350)
                io.withLock { flushPending() }
                flushed = true
            } catch (error: CancellationException) {
                throw error
            } catch (exception: Exception) {
                mutableSaveErrors.tryEmit(Unit)
            }
            // After a failure, flushed stays false and nothing is rescheduled, and the entries
            // wait for the next update to arm a new job.
            saveTask = null
            // A write request may arrive immediately after the final delay but before this coroutine
            // clears its handle. Requeue while that value's dictionary entry is still present so it
            // cannot wait indefinitely for an unrelated future editing request.
            if (flushed && pending.isNotEmpty()) scheduleSave()
        }
    }

    /**
     * Callers already hold [io]; [Mutex] is intentionally not reentrant. Removing only still-current
     * entries preserves an edit that raced before being written.
     */
    internal suspend fun flushPending() {
        // Iterates over a copy because edits can change the map while a write is suspended.
        pending.toMap().forEach { (id, save) -> flush(id, save) }
    }

    private suspend fun flush(id: String, save: PendingSave) {
        withContext(Dispatchers.IO) { write(save.artwork, save.refreshThumbnail) }
        // The identity check keeps a newer snapshot that replaced this one during the write.
        if (pending[id] === save) pending.remove(id)
    }

    /**
     * Once the mutex is held the action runs under NonCancellable, so a cancelled caller cannot
     * stop it between a file change and the state update; only the wait for the lock can be
     * cancelled.
     */
    private suspend fun commit(action: suspend () -> Unit) = io.withLock {
        withContext(NonCancellable) { action() }
    }

    private suspend fun deleteTrashed(id: String) {
        if (mutableLibrary.value.trash.none { it.id == id }) return
        withContext(Dispatchers.IO) {
            // A failed archive deletion throws IllegalStateException and leaves the entry in the
            // trash list, while a failed cover deletion is ignored.
            file(id, true).let { if (it.exists()) check(it.delete()) }
            thumbnailFile(id, true).delete()
        }
        val updated = mutableLibrary.value
        mutableLibrary.value = updated.copy(trash = updated.trash.filterNot { it.id == id })
    }

    /**
     * Remembers the current artwork id in preferences and publishes the library.
     */
    private fun publish(value: ArtworkLibrary) {
        // apply writes the preference asynchronously; a null current id is stored as null.
        defaults.edit().putString("current", value.current?.info?.id).apply()
        mutableLibrary.value = value
    }

    private fun newArtwork(size: IntSize, number: Int): Artwork {
        // Throws IllegalArgumentException when validCanvasSize rejects the size. Creation and
        // modification share one timestamp.
        require(validCanvasSize(size.width, size.height))
        val now = System.currentTimeMillis()
        val info = ArtworkInfo(UUID.randomUUID().toString(), number, now, now, width = size.width, height = size.height)
        return Artwork(info, DrawingDocumentSnapshot(emptyList(), size.width, size.height))
    }

    private fun migrateLegacy(blank: Artwork): Artwork {
        val payload = WorkspaceSessionStorage.loadRestorePayload(context, emptyList())
        // Legacy sessions may lack a canvas size; it is derived from the extent of the strokes.
        val drawing = payload.drawing?.let { legacy ->
            val right = legacy.strokes.maxOfOrNull { stroke ->
                (stroke.points.maxOfOrNull { it.x } ?: 0f) + stroke.lineWidth / 2f
            } ?: 0f
            // A stroke reaches past its points by half its width. For example, with legacy width
            // 0, a farthest x of 1200.2 and line width 10, right is 1205.2, ceil gives 1206, the
            // larger of that and a blank width of 1080 is 1206, and the cap is 16384.
            val bottom = legacy.strokes.maxOfOrNull { stroke ->
                (stroke.points.maxOfOrNull { it.y } ?: 0f) + stroke.lineWidth / 2f
            } ?: 0f
            legacy.copy(
                width = if (legacy.width > 1) legacy.width
                else maxOf(blank.drawing.width, ceil(right).toInt()).coerceAtMost(maximumPixels),
                height = if (legacy.height > 1) legacy.height
                else maxOf(blank.drawing.height, ceil(bottom).toInt()).coerceAtMost(maximumPixels),
            )
        } ?: blank.drawing
        // The reference opacity comes from the current canvas preferences rather than from the
        // legacy payload.
        return blank.copy(
            blank.info.copy(width = drawing.width, height = drawing.height),
            drawing,
            payload.selectedTemplate,
            blank.reference,
            payload.referenceMode,
            payload.cornerReferenceLayout,
            payload.viewportSnapshot,
            payload.selectedTemplate == null,
            CanvasPreferences.opacity(context),
        )
    }

    /**
     * listFiles returns null for an unreadable folder, giving an empty list. Archives that fail to
     * parse, or whose stored id differs from the file name, are left out.
     */
    private fun listFiles(directory: File): List<ArtworkInfo> =
        (directory.listFiles { file -> file.extension == ArtworkArchive.Extension } ?: emptyArray())
            .mapNotNull { file ->
                runCatching { ArtworkArchive.readInfo(file) }.getOrNull()
                    ?.takeIf { it.id == file.nameWithoutExtension }
            }
            .sorted()

    /**
     * Most recently modified first, and ties are broken by the newer creation time.
     */
    internal fun Iterable<ArtworkInfo>.sorted(): List<ArtworkInfo> = sortedWith(
        compareByDescending<ArtworkInfo> { it.modifiedAt }.thenByDescending { it.createdAt },
    )

    /**
     * Trashed numbers count, so they are not reused; for example 3 and 7 give 8, and no artworks
     * give 1.
     */
    private fun nextNumber(active: List<ArtworkInfo>, trash: List<ArtworkInfo>): Int =
        ((active + trash).maxOfOrNull { it.number } ?: 0) + 1

    private fun file(id: String, trashed: Boolean = false): File =
        File(if (trashed) trashDirectory else activeDirectory, "$id.${ArtworkArchive.Extension}")

    /**
     * Always reads from the active folder.
     */
    internal fun load(id: String): Artwork =
        ArtworkArchive.load(file(id), CanvasPreferences.opacity(context))

    internal fun thumbnailFile(id: String, trashed: Boolean = false): File =
        File(if (trashed) trashDirectory else activeDirectory, "$id.jpg")

    /**
     * Always writes to the active folder, with the archive before the cover.
     */
    internal fun write(artwork: Artwork, refreshThumbnail: Boolean) {
        ArtworkArchive.write(file(artwork.info.id), artwork)
        if (!refreshThumbnail) return
        val target = AtomicFile(thumbnailFile(artwork.info.id))
        // Cover failures are ignored; the archive itself has already been written.
        runCatching {
            val bitmap = CanvasImageRenderer.thumbnail(artwork.drawing, artwork.reference?.bitmap, artwork.referenceOpacity)
            try {
                // AtomicFile writes to a side file; finishWrite swaps it in and failWrite discards
                // it, so a failed cover leaves the previous one intact.
                val stream = target.startWrite()
                try {
                    check(bitmap.compress(Bitmap.CompressFormat.JPEG, 86, stream))
                    target.finishWrite(stream)
                } catch (error: Throwable) {
                    target.failWrite(stream)
                    throw error
                }
            } finally {
                bitmap.recycle()
            }
        }
    }

    internal fun move(id: String, toTrash: Boolean) {
        // The archive rename must succeed or IllegalStateException is thrown, while the cover
        // rename may fail silently since a cover can be missing.
        check(file(id, !toTrash).renameTo(file(id, toTrash)))
        thumbnailFile(id, !toTrash).renameTo(thumbnailFile(id, toTrash))
    }

    private data class PendingSave(val artwork: Artwork, val refreshThumbnail: Boolean)

    companion object {
        private var instance: ArtworkStore? = null

        @Synchronized
        fun shared(context: Context): ArtworkStore =
            instance ?: ArtworkStore(context.applicationContext).also { instance = it }
    }
}

/**
 * Upper bound for a canvas side derived from legacy stroke extents.
 */
private const val maximumPixels = 16_384
