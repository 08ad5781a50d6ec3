/*
 * Converts a TraceTemplate to and from the JSON shape kept by workspace template storage, using
 * short keys such as url, path, key and base for the image fields.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.model.TraceCategory
import org.melvovik.drawcomic.model.TraceTemplate
import org.melvovik.drawcomic.model.trimmedOrNull
import org.json.JSONObject

/**
 * Fields whose value is null produce no key, because JSONObject.put removes the mapping for null.
 * The category is stored as separate raw value and title keys.
 */
fun TraceTemplate.toWorkspaceJson(): JSONObject {
    return JSONObject()
        .put("id", id)
        .put("category", category.rawValue)
        .put("categoryTitle", category.title)
        .put("title", title)
        .put("prompt", prompt)
        .put("index", index)
        .put("free", isFree)
        .put("url", imageUrl)
        .put("path", imagePath)
        .put("name", imageName)
        .put("key", imageAssetKey)
        .put("library", libraryCatalogName)
        .put("base", imageBaseUrl)
        .put("thumbnail", thumbnailAssetName)
}

/**
 * id, category, categoryTitle, index, title, prompt and free are required, and a missing one
 * throws JSONException, which WorkspaceTemplateStorage.load turns into null.
 */
fun JSONObject.toWorkspaceTemplate(): TraceTemplate {
    return TraceTemplate(
        id = getString("id"),
        category = TraceCategory(
            rawValue = getString("category"),
            title = getString("categoryTitle"),
        ),
        index = getInt("index"),
        title = getString("title"),
        prompt = getString("prompt"),
        isFree = getBoolean("free"),
        thumbnailAssetName = optTemplateOrNull("thumbnail"),
        imageUrl = optTemplateOrNull("url"),
        imagePath = optTemplateOrNull("path"),
        imageName = optTemplateOrNull("name"),
        imageAssetKey = optTemplateOrNull("key"),
        imageBaseUrl = optTemplateOrNull("base"),
        libraryCatalogName = optTemplateOrNull("library"),
    )
}

/**
 * optString returns an empty string for an absent key, and that string is then passed through
 * trimmedOrNull.
 */
private fun JSONObject.optTemplateOrNull(key: String): String? {
    return optString(key).trimmedOrNull()
}
