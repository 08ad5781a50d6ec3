/*
 * Derives a template's image file name, asset key and download URL, trimming each field and
 * treating blank values as absent.
 */
package org.melvovik.drawcomic.model

val TraceTemplate.preferredImageFileName: String
    get() = imageName?.trim()?.takeIf { it.isNotEmpty() } ?: "$id.png"

val TraceTemplate.resolvedImageAssetKey: String
    get() = imageAssetKey?.trim()?.takeIf { it.isNotEmpty() } ?: id

val TraceTemplate.remoteImageUrl: String?
    get() {
        // An explicit URL takes priority over a path or name.
        imageUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val source = imagePath?.trim()?.takeIf { it.isNotEmpty() }
            ?: imageName?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null
        if (source.startsWith("http://") || source.startsWith("https://")) return source
        // A relative source with no base gives null; for example, base "b" and path "x.png" give
        // "b/x.png".
        val base = imageBaseUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return "$base/$source"
    }
