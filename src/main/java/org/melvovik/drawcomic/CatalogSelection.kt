/*
 * Holds the current catalog position as a pane, parent, topic and series, and keeps it in private
 * shared preferences as one JSON string. `save` writes it and `load` reads it back, falling back
 * to the default workspace selection when nothing is stored or the stored text cannot be parsed.
 */
package org.melvovik.drawcomic

import android.content.Context

import org.json.JSONObject

data class CatalogSelection(
    val pane: String = "workspace",
    val parentId: String? = null,
    val topicId: String? = null,
    val seriesId: String? = null
) {
    /**
     * Compares pane, parent and topic only, so two selections that differ just in series still
     * match.
     */
    fun matches(
        pane: String,
        parentId: String?,
        topicId: String? = null
    ): Boolean =
        this.pane == pane && this.parentId == parentId && this.topicId == topicId

    /**
     * Putting a null value into a JSONObject drops that key, so absent ids are simply missing from
     * the stored JSON. `apply` writes asynchronously.
     */
    fun save(context: Context) {
        context.getSharedPreferences("catalog.selection", Context.MODE_PRIVATE)
            .edit()
            .putString(
                "chain",
                JSONObject()
                    .put("pane", pane)
                    .put("parent", parentId)
                    .put("topic", topicId)
                    .put("series", seriesId)
                    .toString()
            )
            .apply()
    }

    companion object {
        fun load(context: Context): CatalogSelection {
            val raw = context.getSharedPreferences("catalog.selection", Context.MODE_PRIVATE)
                .getString("chain", null)
                ?: return CatalogSelection()

            // A missing "pane" makes `getString` throw, and that failure, like malformed JSON,
            // yields the default selection.
            return runCatching {
                val json = JSONObject(raw)
                CatalogSelection(
                    pane = json.getString("pane"),
                    parentId = json.optionalString("parent"),
                    topicId = json.optionalString("topic"),
                    seriesId = json.optionalString("series")
                )
            }.getOrDefault(CatalogSelection())
        }

        // Blank values and the literal "null" both mean the entry is absent.
        private fun JSONObject.optionalString(name: String): String? =
            optString(name).ifBlank { null }.takeUnless { it == "null" }
    }
}
