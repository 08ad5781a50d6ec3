/*
 * Wraps another comparator and breaks its ties by number, higher first.
 */
package org.melvovik.drawcomic

import kotlin.comparisons.compareValues

class ThenByNumberDescendingComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        // Swapped arguments make the tie-break descending; both values must be ArtworkInfo.
        return compareValues((b as ArtworkInfo).number, (a as ArtworkInfo).number)
    }
}
