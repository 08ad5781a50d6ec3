package org.melvovik.drawcomic.data

import org.melvovik.drawcomic.model.trimmedOrNull
import org.json.JSONObject

private fun JSONObject.optionalString(name: String): String? {
    return trimmedOrNull(optString(name))
}

private fun JSONObject.optionalBoolean(name: String): Boolean? {
    // has() is true for an explicit JSON null, so isNull keeps that case null. A present
    // non-boolean becomes false.
    return if (has(name) && !isNull(name)) {
        optBoolean(name)
    } else {
        null
    }
}

private fun JSONObject.optionalInt(name: String): Int? {
    // A present non-numeric value becomes 0, not null.
    return if (has(name) && !isNull(name)) {
        optInt(name)
    } else {
        null
    }
}

private fun JSONObject.optionalStringMap(name: String): Map<String, String>? {
    val o = optJSONObject(name) ?: return null
    return buildMap {
        val keys: Iterator<String> = o.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = o.optionalString(key)
            // Keys whose value comes back null are dropped.
            if (value != null) {
                put(key, value)
            }
        }
    }
}
