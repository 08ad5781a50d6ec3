/*
 * Reads the single workspace template stored as JSON in the workspace.template preferences,
 * returning null when none is stored or it cannot be parsed.
 */
package org.melvovik.drawcomic

import android.content.Context
import org.melvovik.drawcomic.model.TraceTemplate
import org.json.JSONObject

object WorkspaceTemplateStorage {
    fun load(context: Context): TraceTemplate? {
        return runCatching {
            val preferences = context.getSharedPreferences("workspace.template", Context.MODE_PRIVATE)
            val stored = preferences.getString("template", null) ?: return null
            JSONObject(stored).toWorkspaceTemplate()
        }.getOrNull()
    }
}
