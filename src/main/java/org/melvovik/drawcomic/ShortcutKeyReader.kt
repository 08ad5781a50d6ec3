/*
 * Key handler that turns a native key event into a ShortcutChord and stores it in shared state.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

/**
 * 读取按键组合：能解析出 [ShortcutChord] 时写入 [chord] 并消费该事件，否则不消费。
 */
internal class ShortcutKeyReader(
    private val chord: MutableState<ShortcutChord>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val hit = ShortcutChord.read(keyEvent.nativeKeyEvent)
        return when {
            // Returning true consumes the event, and keys that cannot be parsed pass on.
            hit != null -> { chord.value = hit; true }
            else -> false
        }
    }
}
