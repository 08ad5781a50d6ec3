package org.melvovik.drawcomic

/**
 * Items `contentType` selector：按 index 取出 item，再交给 [contentType] 求出类型。
 */
internal class ItemsContentTypeSelector(
    private val contentType: (ShortcutAction) -> Any?,
    private val items: List<ShortcutAction>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
