package org.melvovik.drawcomic

/**
 * Items `key` selector：按 index 取出 item，再交给 [key] 求出 key。
 */
internal class ItemsKeySelector(
    private val key: (ShortcutAction) -> Any,
    private val items: List<ShortcutAction>,
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
