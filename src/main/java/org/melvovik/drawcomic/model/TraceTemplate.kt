/*
 * Holds one traceable drawing template and its optional image sources.
 */
package org.melvovik.drawcomic.model

/**
 * The image fields are read through the extension properties, where blank values count as missing.
 */
data class TraceTemplate(
    val id: String,
    val category: TraceCategory,
    val index: Int,
    val title: String,
    val prompt: String,
    val isFree: Boolean,
    val thumbnailAssetName: String?,
    val imageUrl: String? = null,
    val imagePath: String? = null,
    val imageName: String? = null,
    val imageAssetKey: String? = null,
    val imageBaseUrl: String? = null,
    val libraryCatalogName: String? = null,
)
