/*
 * Counts a PDF's pages through openPdf, returning any thrown error as a failed Result.
 */
package org.melvovik.drawcomic

import java.io.File

fun countPdfPages(file: File): Result<Int> = runCatching {
    openPdf(file) { renderer -> renderer.pageCount }
}
