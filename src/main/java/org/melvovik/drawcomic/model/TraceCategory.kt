/*
 * Models a trace category whose identity is its trimmed raw value alone. Equality, hashing and
 * toString all use that value. Titles come from a chain of locale lookups that ends in a name
 * built from the value.
 */
package org.melvovik.drawcomic.model

class TraceCategory(
    rawValue: String,
    val title: String = rawValue,
    val titleLocalizations: Map<String, String> = emptyMap(),
    val symbolName: String? = null,
    val order: Int = Int.MAX_VALUE,
) {
    val rawValue: String = rawValue.trim()

    val displayTitle: String
        get() = localizedTitle(emptyList())

    /**
     * Each candidate is tried as given and then with hyphens as underscores, e.g. "pt-BR" then
     * "pt_BR". After that come "en", the plain title, and any non-blank localization, and last a
     * title built from the raw value.
     */
    fun localizedTitle(localeCandidates: List<String>): String {
        localeCandidates.forEach { locale ->
            titleLocalizations[locale]?.trimmedOrNull()?.let { return it }
            titleLocalizations[locale.replace("-", "_")]?.trimmedOrNull()?.let { return it }
        }
        titleLocalizations["en"]?.trimmedOrNull()?.let { return it }
        title.trimmedOrNull()?.let { return it }
        return titleLocalizations.values.firstNotNullOfOrNull { it.trimmedOrNull() } ?: fallbackTitle(rawValue)
    }

    override fun equals(other: Any?): Boolean = other is TraceCategory && other.rawValue == rawValue

    override fun hashCode(): Int = rawValue.hashCode()

    override fun toString(): String = rawValue

    companion object {
        val Default = TraceCategory(rawValue = "girls", title = "Girls", order = 0)

        fun fromRawValue(rawValue: String?): TraceCategory? {
            val normalized = rawValue.orEmpty().trim()
            if (normalized.isEmpty()) return null
            return TraceCategory(normalized)
        }

        private fun fallbackTitle(rawValue: String): String {
            // Hyphens and underscores both split words, and each word is capitalized, so
            // "comic-heroes" gives "Comic Heroes". A value with no words gives "Templates".
            val words = rawValue.replace('-', '_')
                .split('_')
                .filter { it.isNotBlank() }
                .map { part ->
                    part.replaceFirstChar { char -> char.titlecase() }
                }
            return words.ifEmpty { listOf("Templates") }.joinToString(" ")
        }
    }
}
