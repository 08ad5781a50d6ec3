package org.melvovik.drawcomic

import java.util.Comparator

// Uses the base order first, then the higher number first when the base order ties.
private class ThenByNumberDescending<T>(private val base: Comparator<ArtworkInfo>) : Comparator<ArtworkInfo> {
    /**
     * Only a zero from base falls through to number. Swapped arguments put 5 before 3.
     */
    override fun compare(a: ArtworkInfo, b: ArtworkInfo): Int =
        base.compare(a, b).takeIf { it != 0 } ?: (compareValues(b.number, a.number))
}
