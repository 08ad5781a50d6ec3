/*
 * Supplies a null content type for every list item it receives.
 */
package org.melvovik.drawcomic

private fun defaultContentType(item: Any?): Any? = null
