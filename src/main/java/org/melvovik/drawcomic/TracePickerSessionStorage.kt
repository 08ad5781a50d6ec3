/*
 * Saves the trace picker's last session as one JSON string in private shared preferences and
 * rebuilds it for restore. The session holds the active pane, the pane's library id, the category
 * and the template id. save reads the stored record before writing, so passing a null template id
 * keeps the saved one. loadRestorePayload matches the stored template id against a template list
 * supplied by the caller. reset clears the whole preference file and is the only path here that
 * removes a saved template id.
 */
package org.melvovik.drawcomic

import android.content.Context
import org.melvovik.drawcomic.model.TraceCategory
import org.melvovik.drawcomic.model.TraceTemplate
import org.json.JSONObject

object TracePickerSessionStorage {
    fun reset(context: Context) {
        context.getSharedPreferences(PreferencesKey, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun loadRestorePayload(context: Context, templates: List<TraceTemplate>): TracePickerSessionRestorePayload {
        val metadata = loadMetadata(context)
        // If no template in the list has the stored id, the template restores as null rather than
        // failing.
        val restoredTemplate = metadata?.selectedTemplateId?.let { templateId ->
            templates.firstOrNull { it.id == templateId }
        }
        // A matched template's own category wins over the stored category. The stored raw value is
        // used only when no template matched.
        val restoredCategory = restoredTemplate?.category ?: TraceCategory.fromRawValue(metadata?.selectedCategoryRawValue)

        return TracePickerSessionRestorePayload(
            activePaneKind = metadata?.activePickerPaneRawValue,
            activePaneLibraryId = metadata?.activePaneLibraryId,
            selectedCategory = restoredCategory,
            selectedTemplate = restoredTemplate,
        )
    }

    fun selectedTemplateId(context: Context): String? = loadMetadata(context)?.selectedTemplateId

    fun save(
        context: Context,
        activePaneKind: String?,
        activePaneLibraryId: String?,
        selectedCategory: TraceCategory?,
        selectedTemplateId: String?,
    ) {
        // The old record is read first so that a null selectedTemplateId keeps the stored id. The
        // other three fields are overwritten, nulls included.
        val previous = loadMetadata(context)
        persistMetadata(
            context,
            TracePickerSessionMetadata(
                activePickerPaneRawValue = activePaneKind,
                activePaneLibraryId = activePaneLibraryId,
                selectedCategoryRawValue = selectedCategory?.rawValue,
                selectedTemplateId = selectedTemplateId ?: previous?.selectedTemplateId,
            ),
        )
    }

    private fun loadMetadata(context: Context): TracePickerSessionMetadata? {
        val preferences = context.getSharedPreferences(PreferencesKey, Context.MODE_PRIVATE)
        val raw = preferences.getString(MetadataKey, null) ?: return null
        // If the stored text is not valid JSON, the whole record is null, as if nothing were
        // saved.
        return runCatching {
            val json = JSONObject(raw)
            // Missing or blank keys become null. Ids are read from the "ID" key first and fall
            // back to the "Id" key.
            TracePickerSessionMetadata(
                activePickerPaneRawValue = json.optString("activePickerPaneRawValue").takeIf { it.isNotBlank() },
                activePaneLibraryId = json.optString("activeTraceLibraryID").takeIf { it.isNotBlank() }
                    ?: json.optString("activeTraceLibraryId").takeIf { it.isNotBlank() },
                selectedCategoryRawValue = json.optString("selectedCategoryRawValue").takeIf { it.isNotBlank() },
                selectedTemplateId = json.optString("selectedTemplateID").takeIf { it.isNotBlank() }
                    ?: json.optString("selectedTemplateId").takeIf { it.isNotBlank() },
            )
        }.getOrNull()
    }

    private fun persistMetadata(context: Context, metadata: TracePickerSessionMetadata) {
        // org.json drops a key that is put with a null value, so null fields are left out and read
        // back as null. The template id is written under both spellings so either lookup finds it.
        val json = JSONObject()
            .put("activePickerPaneRawValue", metadata.activePickerPaneRawValue)
            .put("activeTraceLibraryID", metadata.activePaneLibraryId)
            .put("selectedCategoryRawValue", metadata.selectedCategoryRawValue)
            .put("selectedTemplateID", metadata.selectedTemplateId)
            .put("selectedTemplateId", metadata.selectedTemplateId)

        context.getSharedPreferences(PreferencesKey, Context.MODE_PRIVATE)
            .edit()
            .putString(MetadataKey, json.toString())
            .apply()
    }

    private data class TracePickerSessionMetadata(
        val activePickerPaneRawValue: String?,
        val activePaneLibraryId: String?,
        val selectedCategoryRawValue: String?,
        val selectedTemplateId: String?,
    )

    private const val PreferencesKey = "drawcomic.tracePicker.session.metadata"
    private const val MetadataKey = "drawcomic.tracePicker.session.metadata"
}
