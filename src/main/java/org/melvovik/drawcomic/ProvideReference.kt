/*
 * Wraps an already-loaded reference as a suspend provider that returns it unchanged.
 */
package org.melvovik.drawcomic

private fun provideReference(reference: ArtworkReference): suspend () -> ArtworkReference = { reference }
