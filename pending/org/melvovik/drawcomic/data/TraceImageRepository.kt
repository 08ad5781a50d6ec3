package org.melvovik.drawcomic.data

/**
 * One shared instance, created when this file's members are first accessed.
 */
val traceImages = TraceImageRepository()
