/*
 * Renders one row of the shortcut list for the action at a given index: its icon, its label plus
 * suffix, the label of its default key, and a button showing its current binding. Clicking the
 * button stores the action in the shared editing state. The row reads the bindings map but never
 * changes it.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * 快捷键列表的单行内容：icon、动作名、默认按键，以及当前绑定按钮（点击后进入编辑该动作）。
 */
internal class ShortcutItemContent(
    private val items: List<ShortcutAction>,
    private val editing: MutableState<ShortcutAction?>,
    private val bindings: Map<ShortcutAction, ShortcutChord>,
) {
    /**
     * The index must be a valid position in items.
     */
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val action = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ShortcutIcon(action = action)
            // A weight of 1f lets the label fill the leftover width, which pushes the default-key
            // text and the button to the end of the row.
            Text(
                text = stringResource(action.label) + action.titleSuffix,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
            )
            Text(
                text = action.default.label,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Keyed on the action, so the click lambda is reused across recompositions and is
            // rebuilt only when the row shows a different action.
            val onClick = remember(action) { { editing.value = action } }
            TextButton(
                onClick = onClick,
                modifier = Modifier.testTag("keyboard.${action.name}"),
            ) {
                val current = bindings[action]
                // 未绑定时显示“自定义”
                MenuLabel(current?.label ?: stringResource(R.string.canvas_preset_custom))
            }
        }
    }
}
