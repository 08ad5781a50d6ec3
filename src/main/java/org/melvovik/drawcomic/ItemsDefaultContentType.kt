package org.melvovik.drawcomic

/**
 * `items` 的 `contentType` 默认值：对任何 item 都返回 null。
 */
internal object ItemsDefaultContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
