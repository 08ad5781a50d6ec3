package org.melvovik.drawcomic.data

import org.melvovik.drawcomic.model.trimmedOrNull
import org.json.JSONObject

private fun JSONObject.optionalString(key: String): String? {
    return trimmedOrNull(optString(key))
}

/**
 * An absent key and JSON null both give null, not optBoolean's false.
 */
internal fun JSONObject.optionalBoolean(key: String): Boolean? {
    return if (has(key) && !isNull(key)) optBoolean(key) else null
}

internal fun JSONObject.optionalInt(key: String): Int? {
    return if (has(key) && !isNull(key)) optInt(key) else null
}

/**
 * Null when the key holds no object. Entries optionalString rejects are dropped.
 */
internal fun JSONObject.optionalStringMap(key: String): Map<String, String>? {
    val source = optJSONObject(key) ?: return null
    return buildMap {
        source.keys().forEach { sourceKey ->
            source.optionalString(sourceKey)?.let { put(sourceKey, it) }
        }
    }
}
