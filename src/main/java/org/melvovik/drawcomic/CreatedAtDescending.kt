/*
 * Orders artworks newest first by comparing createdAt with the arguments swapped.
 */
package org.melvovik.drawcomic

import java.util.Comparator

private class CreatedAtDescending : Comparator<ArtworkInfo> {
    override fun compare(a: ArtworkInfo, b: ArtworkInfo): Int =
        compareValues(b.createdAt, a.createdAt)
}
