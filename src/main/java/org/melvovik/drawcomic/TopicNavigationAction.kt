/*
 * Binds a catalog topic to a navigation callback as a no-argument action.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.model.CatalogTopic

private class TopicNavigationAction(
    private val onNavigate: (chapterId: String, initialPageId: String?) -> Unit,
    private val item: CatalogTopic,
) : () -> Unit {
    /**
     * The topic id becomes the chapter id, and the initial page stays null.
     */
    override fun invoke(): Unit = onNavigate(item.id, null)
}
