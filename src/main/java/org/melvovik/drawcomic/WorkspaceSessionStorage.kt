/*
 * Saves and restores the drawing workspace session in two places: a JSON metadata string in
 * private SharedPreferences and a drawing document file under the app's files directory.
 * loadRestorePayload merges both into one payload and falls back to defaults wherever a value is
 * missing or cannot be parsed. saveMetadata and saveViewportSnapshot each read the current
 * metadata, replace only their own fields and write the whole object back, so neither erases what
 * the other stored. Drawing saves go to the file on their own, and each read or write catches its
 * own failures instead of throwing.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.content.SharedPreferences
import org.melvovik.drawcomic.drawing.CanvasViewportSnapshot
import org.melvovik.drawcomic.drawing.DrawingDocumentJson
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.model.CornerReferenceLayoutSnapshot
import org.melvovik.drawcomic.model.ReferenceDisplayMode
import org.melvovik.drawcomic.model.TraceCategory
import org.melvovik.drawcomic.model.TraceTemplate
import org.melvovik.drawcomic.model.WorkspaceSessionRestorePayload
import org.json.JSONObject
import java.io.File

object WorkspaceSessionStorage {
    /**
     * The preferences file name and the single key holding the whole metadata JSON string share
     * the same text.
     */
    private const val METADATA_PREFS = "drawcomic.workspace.session.metadata"
    private const val METADATA_KEY = "drawcomic.workspace.session.metadata"
    /**
     * This path is resolved against filesDir, so the drawing sits in a drawcomic subfolder that
     * saveDrawing creates when needed.
     */
    private const val DRAWING_RELATIVE_PATH = "drawcomic/drawcomic_last_canvas.json"

    fun loadRestorePayload(
        context: Context,
        templates: List<TraceTemplate>,
    ): WorkspaceSessionRestorePayload {
        val metadata = loadMetadata(context)
        // The saved id is looked up first in the passed list, then in the separately stored
        // workspace template, which is accepted only if its id matches. For example, a saved id
        // "t7" that is absent from templates but present in storage still restores. With no saved
        // id, neither source yields a template, because the takeIf compares against null.
        val selectedTemplate = metadata?.selectedTemplateId
            ?.let { selectedId -> templates.firstOrNull { it.id == selectedId } }
            ?: WorkspaceTemplateStorage.load(context)?.takeIf { it.id == metadata?.selectedTemplateId }
        // The category comes from the restored template first, then from the saved raw value, then
        // from Default, so a restored template overrides a mismatched saved category.
        val selectedCategory = selectedTemplate?.category
            ?: TraceCategory.fromRawValue(metadata?.selectedCategoryRawValue)
            ?: TraceCategory.Default
        // A missing or unrecognised reference mode raw value falls back to Background.
        return WorkspaceSessionRestorePayload(
            selectedCategory = selectedCategory,
            selectedTemplate = selectedTemplate,
            activePickerPaneKind = metadata?.activePickerPaneRawValue,
            activePickerPaneLibraryId = metadata?.activeTraceLibraryId,
            referenceMode = ReferenceDisplayMode.fromRawValue(metadata?.referenceModeRawValue)
                ?: ReferenceDisplayMode.Background,
            cornerReferenceLayout = metadata?.cornerReferenceLayout,
            drawing = loadDrawing(context),
            viewportSnapshot = metadata?.viewportSnapshot,
        )
    }

    /**
     * Every field this method takes is overwritten, optional ones included. A caller that omits
     * usesImportedReferenceImage or the picker arguments therefore stores false or null for them.
     * Only viewportSnapshot is carried over from the previous metadata.
     */
    fun saveMetadata(
        context: Context,
        selectedTemplateId: String?,
        selectedCategory: TraceCategory,
        referenceMode: ReferenceDisplayMode,
        cornerReferenceLayout: CornerReferenceLayoutSnapshot?,
        usesImportedReferenceImage: Boolean = false,
        importedReferenceLabel: String? = null,
        activePickerPaneRawValue: String? = null,
        activeTraceLibraryId: String? = null,
    ) {
        // These defaults are used when nothing is stored or the stored JSON is unreadable.
        // saveViewportSnapshot repeats the same defaults.
        val previous = loadMetadata(context) ?: WorkspaceSessionMetadata(
            selectedTemplateId = null,
            usesImportedReferenceImage = false,
            importedReferenceLabel = null,
            selectedCategoryRawValue = TraceCategory.Default.rawValue,
            activePickerPaneRawValue = null,
            activeTraceLibraryId = null,
            referenceModeRawValue = ReferenceDisplayMode.Background.rawValue,
            cornerReferenceLayout = null,
            viewportSnapshot = null,
        )
        persistMetadata(
            context,
            previous.copy(
                selectedTemplateId = selectedTemplateId,
                usesImportedReferenceImage = usesImportedReferenceImage,
                importedReferenceLabel = importedReferenceLabel,
                selectedCategoryRawValue = selectedCategory.rawValue,
                activePickerPaneRawValue = activePickerPaneRawValue,
                activeTraceLibraryId = activeTraceLibraryId,
                referenceModeRawValue = referenceMode.rawValue,
                cornerReferenceLayout = cornerReferenceLayout,
            ),
        )
    }

    fun saveViewportSnapshot(
        context: Context,
        snapshot: CanvasViewportSnapshot,
    ) {
        val previous = loadMetadata(context) ?: WorkspaceSessionMetadata(
            selectedTemplateId = null,
            usesImportedReferenceImage = false,
            importedReferenceLabel = null,
            selectedCategoryRawValue = TraceCategory.Default.rawValue,
            activePickerPaneRawValue = null,
            activeTraceLibraryId = null,
            referenceModeRawValue = ReferenceDisplayMode.Background.rawValue,
            cornerReferenceLayout = null,
            viewportSnapshot = null,
        )
        // All other stored fields are kept, and only the viewport is replaced.
        persistMetadata(context, previous.copy(viewportSnapshot = snapshot))
    }

    fun saveDrawing(
        context: Context,
        drawing: DrawingDocumentSnapshot,
    ) {
        val file = drawingFile(context)
        // Failures while creating the folder or writing the file are swallowed, so the caller gets
        // no signal that the save failed.
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(DrawingDocumentJson.toJson(drawing))
        }
    }

    private fun loadDrawing(context: Context): DrawingDocumentSnapshot? {
        val file = drawingFile(context)
        // A missing file and a file that fails to parse both yield null, which the payload treats
        // as no saved drawing.
        if (!file.exists()) return null
        return runCatching {
            DrawingDocumentJson.fromJson(file.readText())
        }.getOrElse {
            null
        }
    }

    private fun loadMetadata(context: Context): WorkspaceSessionMetadata? {
        val preferences: SharedPreferences = context.getSharedPreferences(METADATA_PREFS, Context.MODE_PRIVATE)
        // With nothing stored this returns null, and malformed JSON also returns null through
        // getOrNull, so callers rebuild defaults.
        val stored = preferences.getString(METADATA_KEY, null) ?: return null
        return runCatching {
            val json = JSONObject(stored)
            // Template and library ids are read under either key spelling, with the uppercase ID
            // form tried first. Blank results become null, because optString returns an empty
            // string for an absent key.
            WorkspaceSessionMetadata(
                selectedTemplateId = json.optString("selectedTemplateID")
                    .takeIf { it.isNotBlank() }
                    ?: json.optString("selectedTemplateId").takeIf { it.isNotBlank() },
                usesImportedReferenceImage = json.optBoolean("usesImportedReferenceImage", false),
                importedReferenceLabel = json.optString("importedReferenceLabel").takeIf { it.isNotBlank() },
                selectedCategoryRawValue = json.optString("selectedCategoryRawValue", TraceCategory.Default.rawValue),
                activePickerPaneRawValue = json.optString("activePickerPaneRawValue").takeIf { it.isNotBlank() },
                activeTraceLibraryId = json.optString("activeTraceLibraryID").takeIf { it.isNotBlank() }
                    ?: json.optString("activeTraceLibraryId").takeIf { it.isNotBlank() },
                referenceModeRawValue = json.optString("referenceModeRawValue", ReferenceDisplayMode.Background.rawValue),
                cornerReferenceLayout = json.optJSONObject("cornerReferenceLayout")
                    ?.toCornerReferenceLayoutSnapshot(),
                viewportSnapshot = json.optJSONObject("viewportSnapshot")?.toViewportSnapshot(),
            )
        }.getOrNull()
    }

    private fun persistMetadata(
        context: Context,
        metadata: WorkspaceSessionMetadata,
    ) {
        // The template id is written under both spellings, while the library id is written only
        // under the ID spelling, which loadMetadata reads first. Null values produce no key
        // because JSONObject.put removes the mapping for null, and they read back as null.
        val json = JSONObject()
            .put("selectedTemplateID", metadata.selectedTemplateId)
            .put("selectedTemplateId", metadata.selectedTemplateId)
            .put("usesImportedReferenceImage", metadata.usesImportedReferenceImage)
            .put("importedReferenceLabel", metadata.importedReferenceLabel)
            .put("selectedCategoryRawValue", metadata.selectedCategoryRawValue)
            .put("activePickerPaneRawValue", metadata.activePickerPaneRawValue)
            .put("activeTraceLibraryID", metadata.activeTraceLibraryId)
            .put("referenceModeRawValue", metadata.referenceModeRawValue)
            .put("cornerReferenceLayout", metadata.cornerReferenceLayout?.toJson())
            .put("viewportSnapshot", metadata.viewportSnapshot?.toJson())
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after a save already sees the new value.
        context.getSharedPreferences(METADATA_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(METADATA_KEY, json.toString())
            .apply()
    }

    private fun drawingFile(context: Context): File = File(context.filesDir, DRAWING_RELATIVE_PATH)
}
