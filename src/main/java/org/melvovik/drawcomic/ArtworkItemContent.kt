/*
 * Draws one row of the artwork list and sends every user action back to the caller, so the row
 * keeps no list state of its own. The caller supplies the renaming id, the draft text and the busy
 * flag, and gets changes back through the on…Change callbacks. The thumbnail loads in the
 * background, and the name turns into a text field only while the renaming id equals this item's
 * id. Store actions go through perform with the shared busy, renaming and draft hooks, and a
 * pending rename is committed before export or before another rename begins. The trash view swaps
 * export and trash for restore and permanent delete.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope

// One row of the artwork list: thumbnail, name or rename field, details and action buttons.
@Composable
internal fun ArtworkListItem(
    info: ArtworkInfo,
    trash: Boolean,
    store: ArtworkStore,
    busy: Boolean,
    library: ArtworkLibrary,
    renaming: String?,
    coroutineScope: CoroutineScope,
    canvasSize: IntSize,
    dateFormat: DateFormat,
    onError: () -> Unit,
    draft: TextFieldValue,
    onDismiss: () -> Unit,
    confirmDelete: (String?) -> Unit,
    confirmExport: (ArtworkInfo?) -> Unit,
    onRenamingChange: (String?) -> Unit,
    onDraftChange: (TextFieldValue) -> Unit,
    onBusyChange: (Boolean) -> Unit,
    onTrashChange: (Boolean) -> Unit,
) {
    // Keyed on the item and the trash flag, so switching items or toggling the trash view starts
    // a fresh load. The value stays null until a bitmap arrives, and until then only the grey
    // box is drawn.
    val thumbnail by produceState<Bitmap?>(
        initialValue = null,
        info,
        trash,
    ) { loadThumbnail(store, info, trash) }
    // Items without a name fall back to a numbered format string, so the label, the rename draft
    // and long-press all use the same text.
    val itemName = info.name ?: stringResource(R.string.artwork_name_format, info.number)
    // Only outside the trash view can a row be selected, and only when its id matches the
    // library's current artwork. A missing current artwork gives null, which does not match a
    // non-null id.
    val selected = !trash && library.current?.info?.id == info.id
    // One action object serves both the thumbnail tap and the name tap, so both open the artwork
    // with the same busy, rename and error handling.
    val openArtworkAction = OpenArtworkAction(
        store, info, coroutineScope, busy, onBusyChange, renaming, onRenamingChange, draft,
        onDismiss, onError,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 6.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both taps are off in the trash view or while busy, so an artwork cannot be opened from
        // the trash or during another store action. The selected flag is also exposed through
        // semantics.
        Box(
            modifier = Modifier
                .size(82.dp, 94.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF9F9FA))
                .semantics { this.selected = selected }
                .combinedClickable(
                    enabled = !trash && !busy,
                    onClick = openArtworkAction,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // The grey background stays empty until produceState delivers a bitmap; Fit keeps the
            // picture's aspect ratio inside the 82×94 box.
            thumbnail?.let { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            // The check mark is placed in the top-end corner, over the thumbnail, with 2dp of
            // padding.
            if (selected) {
                SelectionCheck(modifier = Modifier.align(Alignment.TopEnd).padding(2.dp))
            }
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the row whose id matches renaming shows the editor; every other row shows plain
            // text.
            if (renaming == info.id) {
                // Both values are remembered inside this branch, so they are dropped when editing
                // ends, and the next rename starts again with focused false.
                val focusRequester = remember { FocusRequester() }
                val focused = remember { mutableStateOf(false) }
                OutlinedTextField(
                    value = draft,
                    onValueChange = onDraftChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .onFocusChanged { state ->
                            // Leaving a field that had focus saves the typed name.
                            if (focused.value && !state.isFocused) {
                                // The check on the earlier state keeps the first focus callback
                                // from saving. When the field appears it reports not focused while
                                // focused is false, so nothing is saved. After requestFocus,
                                // focused becomes true, and only a later loss of focus commits.
                                commitRename(store, renaming, draft, onRenamingChange)
                            }
                            // The new state is recorded after the check, so the next callback
                            // compares against this one.
                            focused.value = state.isFocused
                        }
                        .testTag("artwork.rename.input"),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = { commitRename(store, renaming, draft, onRenamingChange) },
                    ),
                    singleLine = true,
                )
                // Keyed on the id, the focus request runs once each time this row enters rename
                // mode, and the keyboard's Done action commits as well.
                LaunchedEffect(info.id) { focusRequester.requestFocus() }
            } else {
                // The label names the long-press action for accessibility services.
                val renameLabel = stringResource(R.string.artwork_rename)
                Text(
                    text = itemName,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("artwork.name.${info.id}")
                        .combinedClickable(
                            enabled = !trash && !busy,
                            onClick = openArtworkAction,
                            onLongClickLabel = renameLabel,
                            onLongClick = {
                                commitRename(store, renaming, draft, onRenamingChange)
                                onDraftChange(TextFieldValue(itemName, TextRange(0, itemName.length)))
                                onRenamingChange(info.id)
                            },
                        ),
                )
            }
            // The size line is hidden unless both sides are positive; a width of 0 with a height
            // of 600 shows nothing.
            if (info.width > 0 && info.height > 0) {
                Text(
                    text = stringResource(R.string.canvas_size_pixels, info.width, info.height),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Date takes createdAt as epoch milliseconds and formats it with the caller's
            // DateFormat, after the localized label.
            Text(
                text = "${stringResource(R.string.artwork_created)} ${dateFormat.format(Date(info.createdAt))}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The modified time is formatted the same way, so the two lines stay consistent.
            Text(
                text = "${stringResource(R.string.artwork_modified)} ${dateFormat.format(Date(info.modifiedAt))}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The trash view offers restore and permanent delete; the normal view offers export and
        // move to trash. Every button is disabled while busy.
        if (trash) {
            // Restore goes through perform, which receives getters for busy, renaming and draft
            // rather than their values at this moment.
            IconButton(
                onClick = {
                    perform(coroutineScope, { busy }, onBusyChange, store, { renaming },
                        onRenamingChange, { draft }, onDismiss, onError) { store.restore(info.id) }
                },
                modifier = Modifier.size(44.dp),
                enabled = !busy,
            ) {
                Icon(Icons.Default.Restore, contentDescription = stringResource(R.string.artwork_restore))
            }
            // Permanent delete does not touch the store here; it only hands the id to
            // confirmDelete.
            IconButton(
                onClick = { confirmDelete(info.id) },
                modifier = Modifier.size(44.dp),
                enabled = !busy,
            ) {
                Icon(Icons.Default.DeleteForever, contentDescription = stringResource(R.string.artwork_permanently_delete))
            }
        } else {
            // Any rename in progress on another row is committed first, so the export request
            // follows a saved name.
            IconButton(
                onClick = {
                    commitRename(store, renaming, draft, onRenamingChange)
                    confirmExport(info)
                },
                modifier = Modifier.size(44.dp),
                enabled = !busy,
            ) {
                Icon(Icons.Default.Image, contentDescription = stringResource(R.string.export_image))
            }
            // Moves this artwork to the trash; the canvas size passed in from outside is the size
            // of the blank artwork made when the last active one goes.
            IconButton(
                onClick = {
                    perform(coroutineScope, { busy }, onBusyChange, store, { renaming },
                        onRenamingChange, { draft }, onDismiss, onError) { store.moveToTrash(info.id, canvasSize) }
                },
                modifier = Modifier.size(44.dp),
                enabled = !busy,
            ) {
                Icon(
                    painter = painterResource(R.drawable.canvas_trash),
                    contentDescription = stringResource(R.string.artwork_move_to_trash),
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
    // The divider starts 90dp in, just past the 6dp row padding plus the 82dp thumbnail, so it
    // lines up under the text column.
    HorizontalDivider(modifier = Modifier.padding(start = 90.dp))
}
