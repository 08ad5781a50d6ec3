/*
 * Catalog topics from a load, with a flag marking failure.
 */
package org.melvovik.drawcomic.data

import org.melvovik.drawcomic.model.CatalogTopic

data class TopicLoadResult(
    val topics: List<CatalogTopic>,
    val failed: Boolean = false,
)
