/*
 * Holds a key press as an Android key code plus a Ctrl, Alt, Shift and Meta bit mask, renders it
 * as text such as "Ctrl+Shift+Z", and decides whether it may be bound. keys fixes the bindable key
 * codes and their labels, and both read and allowed check against it.
 */
package org.melvovik.drawcomic

import android.view.KeyEvent

data class ShortcutChord(val key: Int, val modifiers: Int = 0) {
    val label: String get() {
        val prefix = buildString {
            modifierKeys.forEach { (mask, label) -> if (modifiers and mask != 0) append("$label+") }
        }
        return prefix + keys[key]
    }

    /**
     * Ctrl+C fails because C is reserved with Ctrl alone, but Ctrl+Shift+C passes; any modifier
     * bit outside mask fails.
     */
    val allowed: Boolean
        get() = key in keys && modifiers and mask.inv() == 0 &&
            (modifiers !in listOf(KeyEvent.META_CTRL_ON, KeyEvent.META_META_ON) || key !in reserved)

    companion object {
        val modifierKeys = listOf(
            KeyEvent.META_CTRL_ON to "Ctrl", KeyEvent.META_ALT_ON to "Alt",
            KeyEvent.META_SHIFT_ON to "Shift", KeyEvent.META_META_ON to "⌘"
        )
        val keys = buildMap {
            for (i in 0..25) put(KeyEvent.KEYCODE_A + i, 'A'.plus(i).toString())
            for (i in 0..9) put(KeyEvent.KEYCODE_0 + i, i.toString())
            put(KeyEvent.KEYCODE_LEFT_BRACKET, "[")
            put(KeyEvent.KEYCODE_RIGHT_BRACKET, "]")
            put(KeyEvent.KEYCODE_MINUS, "−")
            put(KeyEvent.KEYCODE_EQUALS, "=")
            put(KeyEvent.KEYCODE_COMMA, ",")
            put(KeyEvent.KEYCODE_PERIOD, ".")
            put(KeyEvent.KEYCODE_SLASH, "/")
        }
        private val mask = modifierKeys.fold(0) { total, (value, _) -> total or value }
        // Keys that may not be bound with Ctrl or Meta alone.
        private val reserved = setOf(
            KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_X,
            KeyEvent.KEYCODE_V, KeyEvent.KEYCODE_Q,
            KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_W
        )
        // normalizeMetaState folds left and right modifier flags into the generic bits, and mask
        // then drops states such as Caps Lock; key-up events and unlisted keys give null.
        fun read(event: KeyEvent) = event.takeIf { event.action == KeyEvent.ACTION_DOWN && event.keyCode in keys }
            ?.let { ShortcutChord(it.keyCode, KeyEvent.normalizeMetaState(it.metaState) and mask) }
    }
}
