/*
 * Shows every shortcut action under its group heading with its current chord, and opens an
 * assignment dialog when a row or its chord button is tapped. The dialog edits a local draft chord
 * through captured key presses, modifier chips and a key menu, and hands the confirmed chord back
 * to the panel. The panel then reports a new bindings map through onChange in which only
 * non-default chords are stored. The editing state links the two: it holds the action being
 * edited, and null means no dialog is shown.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun KeyboardSettingsPanel(bindings:Map<ShortcutAction,ShortcutChord>,onChange:(Map<ShortcutAction,ShortcutChord>)->Unit,onClose:()->Unit){
    // Set by either the row click or the chord button; cleared on close or after a save, which
    // removes the assignment dialog below.
    val editing= remember { mutableStateOf<ShortcutAction?>(null) }
    FullScreenDialog(onClose) {
        Column {
            DrawingPanelHeader(stringResource(R.string.keyboard_shortcuts),onClose,true)
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                ShortcutAction.groups.forEach{(group,actions)->
                    item(group){ Text(stringResource(group),style=MaterialTheme.typography.titleMedium,modifier=Modifier.padding(top=12.dp,bottom=4.dp)); HorizontalDivider() }
                    items(actions.size,key={actions[it].name}){
                        val action=actions[it]
                        ListItem(
                            { Text(stringResource(action.label)+action.titleSuffix,maxLines=1,overflow=TextOverflow.Ellipsis) },
                            leadingContent={ShortcutIcon(action)},
                            trailingContent={TextButton({editing.value=action}){Text(bindings[action]?.label?:action.default.label)}},
                            colors=ListItemDefaults.colors(MaterialTheme.colorScheme.surface),
                            modifier=Modifier.clip(MaterialTheme.shapes.medium).clickable{editing.value=action}
                        )
                    }
                }
            }
        }
    }
    // A chord equal to the action's default removes its entry instead of storing it, so the map
    // only holds overrides and a missing entry falls back to action.default everywhere it is read.
    editing.value?.let{action->
        ShortcutAssignment(action,bindings,{editing.value=null}){chord->
            onChange(if(chord==action.default) bindings-action else bindings+(action to chord)); editing.value=null
        }
    }
}

@Composable
internal fun ShortcutIcon(action: ShortcutAction){
    // An action without its own icon must carry a brush; if both are null, requireNotNull throws
    // IllegalArgumentException.
    DrawingIcon(action.icon ?: brushTip(requireNotNull(action.brush)), modifier = Modifier.size(22.dp))
}

@Composable
private fun ShortcutAssignment(action: ShortcutAction,bindings:Map<ShortcutAction,ShortcutChord>,onClose:()->Unit,onSave:(ShortcutChord)->Unit){
    // Keyed on the action so opening another action starts a fresh draft from its override or
    // default; edits stay here until confirm.
    val draft= remember(action) { mutableStateOf(bindings[action]?:action.default) }
    val keyOpen= remember { mutableStateOf(false) }
    val capture= remember { FocusRequester() }
    // Compares against each other action's effective chord, override or default, so clashing with
    // an unchanged default also counts; only the first match is reported.
    val conflict= ShortcutAction.entries.firstOrNull{it!=action&&((bindings[it]?:it.default)==draft.value)}
    // Confirm is enabled only when the draft neither clashes with another action nor fails the
    // chord's allowed check.
    DrawingDetailDialog(stringResource(action.label)+action.titleSuffix,onClose,{PanelTextAction(stringResource(R.string.artwork_confirm),{onSave(draft.value)},enabled=conflict==null&&draft.value.allowed)}){
        // The column must be focusable and hold the focus requester, otherwise ShortcutKeyReader,
        // which receives the draft state, never sees key events.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp).focusRequester(capture).onPreviewKeyEvent(ShortcutKeyReader(draft)).focusable(),
            verticalArrangement=Arrangement.spacedBy(8.dp)
        ){
            // Take key focus when the dialog opens so pressed keys are captured.
            LaunchedEffect(action) { requestFocus(capture) }
            Text(stringResource(R.string.keyboard_capture_hint))
            Row(horizontalArrangement=Arrangement.spacedBy(4.dp)){
                // Each chip toggles one bit with xor: modifiers 0b01 with mask 0b10 becomes 0b11,
                // and a second tap returns it to 0b01.
                ShortcutChord.modifierKeys.forEach{(mask,label)->FilterChip(draft.value.modifiers and mask!=0,{draft.value=draft.value.copy(modifiers=draft.value.modifiers xor mask)},label={Text(label)})}
            }
            Box {
                // The button label is looked up in ShortcutChord.keys using the draft's key.
                OutlinedButton(onClick={keyOpen.value=true}){MenuLabel(stringResource(R.string.keyboard_key)+" "+ShortcutChord.keys[draft.value.key],R.drawable.canvas_focus_down)}
                DropdownMenu(expanded=keyOpen.value,onDismissRequest={keyOpen.value=false},modifier=Modifier.heightIn(max=280.dp)){
                    // Choosing a key keeps the current modifiers and closes the menu; the check
                    // icon marks the key already in the draft.
                    ShortcutChord.keys.forEach{(selected,label)->DropdownMenuItem({Text(label)},{draft.value=draft.value.copy(key=selected);keyOpen.value=false},trailingIcon={if(selected==draft.value.key)DrawingIcon(R.drawable.nav_check)})}
                }
            }
            // A conflict message takes precedence, so the reserved warning shows only when no
            // other action already uses the chord.
            if(conflict!=null) Text(stringResource(R.string.keyboard_conflict)+" "+stringResource(conflict.label),color=MaterialTheme.colorScheme.error)
            else if(!draft.value.allowed) Text(stringResource(R.string.keyboard_reserved),color=MaterialTheme.colorScheme.error)
            // Resets only the draft; it still needs confirm, which then drops the override from
            // the bindings.
            TextButton({draft.value=action.default}){Text(stringResource(R.string.keyboard_default)+" "+action.default.label)}
        }
    }
}
