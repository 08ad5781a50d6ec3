/*
 * Orders artwork info newest first by comparing b's modifiedAt against a's.
 */
package org.melvovik.drawcomic

import kotlin.comparisons.compareValues

class ModifiedAtDescendingComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues((b as ArtworkInfo).modifiedAt, (a as ArtworkInfo).modifiedAt)
}
