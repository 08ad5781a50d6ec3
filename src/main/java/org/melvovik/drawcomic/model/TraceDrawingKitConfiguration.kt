/*
 * Holds the settings that tell the drawing kit where to fetch its configuration, catalogs and
 * assets, and merges a downloaded JSON object over an existing configuration. fromJsonObject takes
 * a base instance and returns a copy in which each key present in the JSON replaces the base
 * value. For several nullable fields, a present key set to blank or "null" clears the value, while
 * an absent key keeps it. The configurationFor methods narrow a configuration to one workspace or
 * library and swap in that catalog's own baseUrl when it has one, so later calls to
 * resolveRemoteUrl and resolvedConfigurationUrl build paths against that host.
 */
package org.melvovik.drawcomic.model

import android.content.Context
import android.os.LocaleList
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

data class TraceDrawingKitConfiguration(
    val resourcePrefix: String = "trace_drawing_template",
    val baseUrl: String = "https://assets-primary.example",
    val configurationJsonName: String? = "trace_drawing_kit_configuration",
    val configurationUrl: String? = null,
    val configurationVersion: Int = 0,
    val workspace: TraceDrawingCatalogConfiguration? = TraceDrawingCatalogConfiguration(jsonName = "trace_drawing_template_catalog"),
    val traceLibraries: List<TraceDrawingCatalogConfiguration>? = listOf(TraceDrawingCatalogConfiguration(jsonName = "trace_drawing_story_library_catalog")),
    val documentLibraries: List<TraceDrawingCatalogConfiguration>? = null,
    val tracePickerTitle: String? = null,
    val traceLibraryTitle: String? = null,
    val documentLibraryTitle: String? = null,
    val configurationSubdirectory: String? = "Resources/configuration",
    val workspaceCatalogSubdirectory: String? = "Resources/template_catalog",
    val traceLibraryCatalogSubdirectory: String? = "Resources/story_library",
    val documentLibraryCatalogSubdirectory: String? = "Resources/document_library",
    val cacheDirectoryName: String = "drawcomic",
    val appInstallUrl: String? = "https://apps.apple.com/app/idAPP_STORE_ID",
    val traceLibraryPresentation: TraceLibraryPresentation = TraceLibraryPresentation.Trace,
    val allowsImportedPhoto: Boolean = true
) {
    /**
     * Drops libraries whose jsonName is null, blank or the text "null"; a null traceLibraries list
     * gives an empty list rather than null.
     */
    val activeTraceLibraries: List<TraceDrawingCatalogConfiguration>
        get() = traceLibraries.orEmpty().filter { it.jsonName.trimmedOrNull() != null }

    /**
     * Uses the same filter as activeTraceLibraries, applied to documentLibraries.
     */
    val activeDocumentLibraries: List<TraceDrawingCatalogConfiguration>
        get() = documentLibraries.orEmpty().filter { it.jsonName.trimmedOrNull() != null }

    /**
     * True only when the workspace exists and its jsonName passes trimmedOrNull.
     */
    fun isWorkspaceCatalogEnabled(): Boolean =
        workspace?.jsonName.trimmedOrNull() != null

    fun configurationForWorkspace(): TraceDrawingKitConfiguration {
        // Without a usable workspace baseUrl, the same instance comes back unchanged rather than a
        // copy.
        val baseUrl = workspace?.baseUrl.trimmedOrNull() ?: return this
        return copy(baseUrl = baseUrl)
    }

    /**
     * The copy lists only the given library, so activeTraceLibraries on it has at most that one
     * entry; workspace and documentLibraries carry over unchanged.
     */
    fun configurationForTraceLibrary(library: TraceDrawingCatalogConfiguration): TraceDrawingKitConfiguration {
        return copy(
            baseUrl = library.baseUrl.trimmedOrNull() ?: this.baseUrl,
            traceLibraries = listOf(library)
        )
    }

    /**
     * Mirrors configurationForTraceLibrary: the library's baseUrl is used when usable, and
     * documentLibraries holds only this library.
     */
    fun configurationForDocumentLibrary(library: TraceDrawingCatalogConfiguration): TraceDrawingKitConfiguration {
        return copy(
            baseUrl = library.baseUrl.trimmedOrNull() ?: this.baseUrl,
            documentLibraries = listOf(library)
        )
    }

    /**
     * An explicit configurationUrl wins outright. Otherwise ".json" is added to the name only if
     * it is missing, so "kit" and "kit.json" both give baseUrl + "/kit.json". Returns null when
     * both the URL and the name are unusable.
     */
    fun resolvedConfigurationUrl(): String? {
        configurationUrl.trimmedOrNull()?.let { return it }
        val jsonName = configurationJsonName.trimmedOrNull() ?: return null
        val fileName = if (jsonName.endsWith(".json")) jsonName else "$jsonName.json"
        return "${baseUrl.trimEnd(*charArrayOf())}/$fileName"
    }

    /**
     * The workspace's localized title is preferred, with the configured tracePickerTitle or the
     * fixed English text as its default; the same chain is used when workspace is null or
     * localizedTitle returns null.
     */
    fun resolvedTracePickerTitle(context: Context): String =
        workspace?.localizedTitle(
            defaultTitle = tracePickerTitle.trimmedOrNull() ?: "Choose Trace Template",
            localeCandidates = localeCandidates(context)
        ) ?: tracePickerTitle.trimmedOrNull() ?: "Choose Trace Template"

    /**
     * Takes the first of path, absoluteString and fallbackFileName that is non-blank; the later
     * ones are ignored even if that first one is relative. Absolute http or https values come back
     * unchanged; anything else is joined to baseUrl with a slash, so "img/a.png" becomes baseUrl +
     * "/img/a.png".
     */
    fun resolveRemoteUrl(path: String?, absoluteString: String?, fallbackFileName: String?): String? {
        val candidate = sequenceOf(path, absoluteString, fallbackFileName)
            .firstNotNullOfOrNull { it.trimmedOrNull() } ?: return null
        if (candidate.startsWith("http://") || candidate.startsWith("https://")) {
            return candidate
        }
        return "${baseUrl.trimEnd(*charArrayOf())}/${candidate.trimStart(*charArrayOf())}"
    }

    fun cacheScopeName(jsonName: String?, baseUrlOverride: String? = null): String {
        val scopeValue = listOfNotNull(baseUrlOverride.trimmedOrNull(), jsonName.trimmedOrNull())
            .joinToString("__")
            .ifBlank { "default" }
        // Keep only characters that are safe in a directory name.
        return scopeValue.map { ch ->
            if (ch.isLetterOrDigit() || ch == '-' || ch == '_') ch else '_'
        }.joinToString("")
    }

    companion object {
        const val DefaultLocaleCode: String = ""

        /**
         * Each field is read from root and falls back to base. Fields read behind a has() check
         * are configurationJsonName, configurationURL, workspace, the library arrays, the three
         * titles and appInstallURL. For these, a present key with a blank or "null" value yields
         * null and clears the base value. Every other field uses ?:, so a blank value there keeps
         * the base.
         */
        fun fromJsonObject(root: JSONObject, base: TraceDrawingKitConfiguration): TraceDrawingKitConfiguration {
            val resourcePrefix = root.optionalString("resourcePrefix") ?: base.resourcePrefix
            // baseURL is tried before baseUrl, so when both exist the upper-case spelling wins.
            val baseUrl = root.optionalString("baseURL") ?: root.optionalString("baseUrl") ?: base.baseUrl
            val configurationJsonName = if (root.has("configurationJsonName")) {
                root.optionalString("configurationJsonName")
            } else {
                base.configurationJsonName
            }
            val configurationUrl = if (root.has("configurationURL")) {
                root.optionalString("configurationURL")
            } else {
                base.configurationUrl
            }
            // Four spellings are tried in order. A JSON null is skipped, but a present non-numeric
            // value becomes 0 through optInt and stops the chain.
            val configurationVersion = root.optionalInt("configurationVersion")
                ?: root.optionalInt("ConfigurationVersion")
                ?: root.optionalInt("version")
                ?: root.optionalInt("Version")
                ?: base.configurationVersion
            // When the workspace value is not an object, optJSONObject passes null to fromJson.
            val workspace = if (root.has("workspace")) {
                TraceDrawingCatalogConfiguration.fromJson(root.optJSONObject("workspace"))
            } else {
                base.workspace
            }
            // The misspelt keys are read only when the correct key is absent. A present key whose
            // value is not an array yields null rather than the base list.
            val traceLibraries = when {
                root.has("traceLibraries") -> root.catalogArray("traceLibraries")
                root.has("traceLibrarys") -> root.catalogArray("traceLibrarys")
                else -> base.traceLibraries
            }
            val documentLibraries = when {
                root.has("documentLibraries") -> root.catalogArray("documentLibraries")
                root.has("documentLibrarys") -> root.catalogArray("documentLibrarys")
                else -> base.documentLibraries
            }
            val tracePickerTitle = if (root.has("tracePickerTitle")) {
                root.optionalString("tracePickerTitle")
            } else {
                base.tracePickerTitle
            }
            val traceLibraryTitle = if (root.has("traceLibraryTitle")) {
                root.optionalString("traceLibraryTitle")
            } else {
                base.traceLibraryTitle
            }
            val documentLibraryTitle = if (root.has("documentLibraryTitle")) {
                root.optionalString("documentLibraryTitle")
            } else {
                base.documentLibraryTitle
            }
            val configurationSubdirectory = root.optionalString("configurationSubdirectory")
                ?: base.configurationSubdirectory
            val workspaceCatalogSubdirectory = root.optionalString("workspaceCatalogSubdirectory")
                ?: base.workspaceCatalogSubdirectory
            val traceLibraryCatalogSubdirectory = root.optionalString("traceLibraryCatalogSubdirectory")
                ?: base.traceLibraryCatalogSubdirectory
            val documentLibraryCatalogSubdirectory = root.optionalString("documentLibraryCatalogSubdirectory")
                ?: base.documentLibraryCatalogSubdirectory
            val cacheDirectoryName = root.optionalString("cacheDirectoryName") ?: base.cacheDirectoryName
            val appInstallUrl = if (root.has("appInstallURL")) {
                root.optionalString("appInstallURL")
            } else {
                base.appInstallUrl
            }
            val traceLibraryPresentation = TraceLibraryPresentation.fromRawValue(
                root.optionalString("traceLibraryPresentation") ?: base.traceLibraryPresentation.rawValue
            )
            // A present value that is neither a boolean nor the text true or false reads as false
            // through optBoolean.
            val allowsImportedPhoto = root.optionalBoolean("allowsImportedPhoto") ?: base.allowsImportedPhoto

            return base.copy(
                resourcePrefix = resourcePrefix,
                baseUrl = baseUrl,
                configurationJsonName = configurationJsonName,
                configurationUrl = configurationUrl,
                configurationVersion = configurationVersion,
                workspace = workspace,
                traceLibraries = traceLibraries,
                documentLibraries = documentLibraries,
                tracePickerTitle = tracePickerTitle,
                traceLibraryTitle = traceLibraryTitle,
                documentLibraryTitle = documentLibraryTitle,
                configurationSubdirectory = configurationSubdirectory,
                workspaceCatalogSubdirectory = workspaceCatalogSubdirectory,
                traceLibraryCatalogSubdirectory = traceLibraryCatalogSubdirectory,
                documentLibraryCatalogSubdirectory = documentLibraryCatalogSubdirectory,
                cacheDirectoryName = cacheDirectoryName,
                appInstallUrl = appInstallUrl,
                traceLibraryPresentation = traceLibraryPresentation,
                allowsImportedPhoto = allowsImportedPhoto
            )
        }

        /**
         * Builds an ordered list of locale codes without duplicates, taken from the system locales
         * together with shorter forms derived from each. Underscores become hyphens, so "en_US" is
         * stored as "en-US".
         */
        fun localeCandidates(context: Context): List<String> {
            val codes = mutableListOf<String>()
            val seen = linkedSetOf<String>()

            // seen keeps the first occurrence of each code, so codes from earlier, preferred
            // locales keep their place in the list.
            fun append(value: String?) {
                val normalized = value.orEmpty().trim().replace('_', '-')
                if (normalized.isEmpty() || !seen.add(normalized)) return
                codes += normalized
            }

            // Adds the full tag, then language-script when a script is present, then the bare
            // language. For example, "sr-Latn-RS" adds "sr-Latn-RS", "sr-Latn" and "sr".
            fun appendDerived(value: String?) {
                val normalized = value.orEmpty().trim().replace('_', '-')
                if (normalized.isEmpty()) return
                append(normalized)

                val parsed = Locale.forLanguageTag(normalized)
                val languageCode = parsed.language
                val scriptCode = parsed.script

                if (languageCode == "") {
                    if (parsed.country in listOf("", "")) {
                        append("")
                    }
                    append("" + scriptCode.ifBlank { if (parsed.country in listOf("", "", "")) "Hant" else "Hans" })
                }

                if (languageCode.isNotBlank()) {
                    if (scriptCode.isNotBlank()) {
                        append("$languageCode-$scriptCode")
                    }
                }
                if (languageCode.isNotBlank()) {
                    append(languageCode)
                } else {
                    // When Locale parses no language, the text before the first hyphen is used
                    // instead.
                    append(normalized.substringBefore('-'))
                }
            }

            // The default Locale is added before the LocaleList entries, so it leads the list; a
            // repeat of it in the list is dropped by seen.
            appendDerived(Locale.getDefault().toLanguageTag())
            val locales = LocaleList.getDefault()
            for (index in 0 until locales.size()) {
                appendDerived(locales[index]?.toLanguageTag())
            }
            append(DefaultLocaleCode)

            return codes
        }

        /**
         * Points only at the support-topics JSON; workspace and both library lists are null, so no
         * catalog is enabled or active. A set drawcomic.hosts property replaces the locale-based
         * host.
         */
        fun remoteRootConfiguration(): TraceDrawingKitConfiguration {
            val locale = Locale.getDefault()
            // Picks the download host from the default locale.
            val baseUrl = remoteHostOverride() ?: if (
                locale.language.equals("", ignoreCase = true) &&
                locale.country.equals("", ignoreCase = true)
            ) {
                if (locale.script.equals("Hans", ignoreCase = true)) {
                    "https://assets-regional.example"
                } else if (locale.script.isNotBlank()) {
                    "https://assets-global.example"
                } else {
                    "https://assets-regional.example"
                }
            } else {
                "https://assets-global.example"
            }
            return TraceDrawingKitConfiguration(
                baseUrl = baseUrl,
                configurationJsonName = "trace_drawing_kit_configuration_support_topics.json",
                workspace = null,
                traceLibraries = null,
                documentLibraries = null
            )
        }
    }
}

/**
 * Tests and the launcher point the asset and payments hosts at the stand-in server in stubs/ with the
 * system property drawcomic.hosts (http://127.0.0.1:PORT); nothing in the app sets it.
 */
internal fun remoteHostOverride(): String? = System.getProperty("drawcomic.hosts")

// Treats blank values and the literal "null" as missing.
fun String?.trimmedOrNull(): String? = this?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

/**
 * A missing key, blank text and a value that reads as "null" all give null.
 */
internal fun JSONObject.optionalString(key: String): String? = optString(key).trimmedOrNull()

/**
 * Null for an absent key or a JSON null, so callers can tell "not given" apart from false.
 */
internal fun JSONObject.optionalBoolean(key: String): Boolean? = if (has(key) && !isNull(key)) optBoolean(key) else null

internal fun JSONObject.optionalInt(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null

/**
 * Entries whose value is blank or "null" are left out. The result is an empty map, not null, when
 * nothing usable remains; it is null only when the key does not hold an object.
 */
internal fun JSONObject.optionalStringMap(key: String): Map<String, String>? {
    val jsonObject = optJSONObject(key) ?: return null
    return buildMap {
        jsonObject.keys().forEach { nestedKey ->
            jsonObject.optionalString(nestedKey)?.let { put(nestedKey, it) }
        }
    }
}

/**
 * Elements that are not objects pass null to fromJson. Null results are skipped, so the list can
 * be shorter than the array, or empty.
 */
internal fun JSONObject.catalogArray(key: String): List<TraceDrawingCatalogConfiguration>? {
    val array: JSONArray = optJSONArray(key) ?: return null
    return buildList {
        for (index in 0 until array.length()) {
            TraceDrawingCatalogConfiguration.fromJson(array.optJSONObject(index))?.let { add(it) }
        }
    }
}
