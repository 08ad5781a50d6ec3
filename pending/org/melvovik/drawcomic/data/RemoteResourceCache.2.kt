package org.melvovik.drawcomic.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.melvovik.drawcomic.model.trimmedOrNull
import org.json.JSONObject

// At most two remote catalog loads run at the same time.
private val remoteCatalogSlots = Semaphore(2)

suspend fun <T> withRemoteCatalogWorker(
    load: suspend () -> T,
): T = remoteCatalogSlots.withPermit {
    // The permit is taken before switching to IO, so queued callers wait without holding an IO
    // thread.
    withContext(Dispatchers.IO) { load() }
}

/**
 * A null receiver gives an empty map. Non-numeric values become NaN.
 */
internal fun JSONObject?.toDoubleMap(): Map<String, Double> = buildMap {
    this@toDoubleMap?.let { json ->
        json.keys().forEach { key -> put(key, json.optDouble(key)) }
    }
}

private fun JSONObject.optionalString(key: String): String? {
    return trimmedOrNull(optString(key))
}
