/*
 * Stores string-to-string maps as a JSON object in shared preferences. The key names both the
 * preferences file and the entry inside it.
 */
package org.melvovik.drawcomic

import android.content.Context

import org.json.JSONObject

internal fun storageKey(libraryId: String, seriesId: String) = "$libraryId|$seriesId"

internal fun stringMap(context: Context, key: String): Map<String, String> {
    val text = context.getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, null) ?: return emptyMap()
    // Malformed JSON yields an empty map instead of throwing, and entries with blank values are
    // dropped.
    return runCatching {
        val root = JSONObject(text)
        buildMap {
            root.keys().forEach { entryKey ->
                root.optString(entryKey).takeIf { it.isNotBlank() }?.let { put(entryKey, it) }
            }
        }
    }.getOrDefault(emptyMap())
}

internal fun saveStringMap(context: Context, key: String, values: Map<String, String>) {
    val root = JSONObject()
    values.forEach { (childId, value) -> root.put(childId, value) }
    // Replaces the whole stored object, and apply writes it asynchronously.
    context.getSharedPreferences(key, Context.MODE_PRIVATE).edit()
        .putString(key, root.toString())
        .apply()
}
