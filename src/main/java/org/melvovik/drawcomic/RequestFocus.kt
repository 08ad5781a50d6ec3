/*
 * Suspending wrapper that asks the given FocusRequester to take focus.
 */
package org.melvovik.drawcomic

import androidx.compose.ui.focus.FocusRequester

/**
 * 让按键录入区域获取焦点。
 */
internal suspend fun requestFocus(focus: FocusRequester) {
    focus.requestFocus()
}
