package org.melvovik.drawcomic.model

import org.json.JSONArray
import org.json.JSONObject

// Treats blank values and the literal "null" as missing.
fun String?.trimmedOrNull(): String? = this?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

internal fun JSONObject.optionalString(key: String): String? = optString(key).trimmedOrNull()

internal fun JSONObject.optionalBoolean(key: String): Boolean? = if (has(key) && !isNull(key)) optBoolean(key) else null

internal fun JSONObject.optionalInt(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null

internal fun JSONObject.optionalStringMap(key: String): Map<String, String>? {
    val jsonObject = optJSONObject(key) ?: return null
    return buildMap {
        jsonObject.keys().forEach { nestedKey ->
            jsonObject.optionalString(nestedKey)?.let { put(nestedKey, it) }
        }
    }
}

internal fun JSONObject.catalogArray(key: String): List<TraceDrawingCatalogConfiguration>? {
    val array: JSONArray = optJSONArray(key) ?: return null
    return buildList {
        for (index in 0 until array.length()) {
            TraceDrawingCatalogConfiguration.fromJson(array.optJSONObject(index))?.let { add(it) }
        }
    }
}
