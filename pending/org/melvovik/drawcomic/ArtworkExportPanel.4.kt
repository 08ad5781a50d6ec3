package org.melvovik.drawcomic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// A labelled dropdown that lets the user pick one of several choices.
@Composable
private fun <T> OutputChoice(
    label: Int,
    selected: T,
    choices: List<Pair<T, Int>>,
    enabled: Boolean,
    tag: String,
    onChoice: (T) -> Unit
) {
    // The menu starts closed. remember keeps this open state across recompositions but not across
    // configuration changes.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label takes all spare width, so the button sits at the row's end.
        Text(text = stringResource(label), modifier = Modifier.weight(1f))
        // The Box anchors the dropdown menu to the button's position.
        Box {
            TextButton(
                onClick = { expanded = true },
                modifier = Modifier.testTag(tag),
                enabled = enabled
            ) {
                // The selected value must match one of the choices, or first throws
                // NoSuchElementException. When two choices share a value, the first one's label is
                // shown.
                MenuLabel(stringResource(choices.first { it.first == selected }.second), R.drawable.canvas_focus_down)
            }
            // Dismissing the menu closes it without calling onChoice.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                choices.forEach { (item, label) ->
                    DropdownMenuItem(
                        text = { Text(stringResource(label)) },
                        onClick = {
                            onChoice(item)
                            expanded = false
                        },
                        trailingIcon = {
                            if (item == selected) {
                                Icon(Icons.Filled.Check, contentDescription = null)
                            }
                        }
                    )
                }
            }
        }
    }
}
