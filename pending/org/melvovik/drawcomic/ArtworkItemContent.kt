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
import androidx.compose.foundation.lazy.LazyItemScope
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope

// One row of the artwork list: thumbnail, name or rename field, details and action buttons.
class ArtworkItemContent(
    private val items: List<ArtworkInfo>,
    private val store: ArtworkStore,
    private val viewingTrash: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val onDismiss: () -> Unit,
    private val onError: () -> Unit,
    private val library: State<ArtworkSelection>,
    private val busy: MutableState<Boolean>,
    private val renaming: MutableState<String?>,
    private val draft: MutableState<TextFieldValue>,
    private val canvasSize: Long,
    private val dateFormat: java.text.DateFormat,
    private val confirmDelete: MutableState<Boolean>,
    private val confirmExport: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * Implementing the composable lambda type lets the list use this object directly as its item
     * content. The receiver scope is not used.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items. An out-of-range index throws during composition.
        val info = items[index]
        val trash = viewingTrash.value
        // Keyed on the item, the trash flag and the loader, so switching items or toggling the
        // trash view starts a fresh load. The value stays null until a bitmap arrives, and until
        // then only the grey box is drawn.
        val thumbnail by produceState<Bitmap?>(
            initialValue = null,
            info,
            trash,
            thumbnailLoader(store, info, trash),
        )
        // Unnamed artworks fall back to a label built from their number.
        val itemName = info.name ?: stringResource(R.string.artwork_name_format, info.number)
        // Selection is never shown in the trash view. Matching is by id, so a different info
        // object with the same id still counts as selected.
        val selected = !trash && library.value.current?.info?.id == info.id
        // Built once per composition and shared by the thumbnail click and the name click, so both
        // open the same artwork the same way.
        val openArtworkAction = openArtwork(
            store = store,
            info = info,
            coroutineScope = coroutineScope,
            busy = busy,
            renaming = renaming,
            draft = draft,
            onDismiss = onDismiss,
            onError = onError,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 6.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Opening is disabled in the trash view and while another operation is busy.
            Box(
                modifier = Modifier
                    .size(82.dp, 94.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF9F9FA))
                    .semantics { selectedSemantics(selected) }
                    .combinedClickable(
                        enabled = !trash && !busy.value,
                        onClick = openArtworkAction,
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                thumbnail?.let { bitmap ->
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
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
                // The renaming state holds a single id, so at most one row shows the edit field at
                // a time.
                if (renaming.value == info.id) {
                    // Both values are remembered only while this branch is composed. Leaving
                    // rename mode discards them, so the next rename starts unfocused.
                    val focusRequester = remember { FocusRequester() }
                    val focused = remember { mutableStateOf(false) }
                    OutlinedTextField(
                        value = draft.value,
                        onValueChange = renameChanged(draft),
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester)
                            .onFocusChanged(
                                renameFocusChanged(
                                    focused = focused,
                                    store = store,
                                    renaming = renaming,
                                    draft = draft,
                                ),
                            )
                            .testTag("artwork.rename.input"),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(
                            onDone = renameSubmit(store, renaming, draft),
                        ),
                        singleLine = true,
                    )
                    // Keyed on the id, so focus is requested once each time this row enters rename
                    // mode, not on every recomposition. The effect runs after composition, when
                    // the requester is attached to the field.
                    LaunchedEffect(info.id) { requestRenameFocus(focusRequester) }
                } else {
                    val renameLabel = stringResource(R.string.artwork_rename)
                    // A long press seeds the rename with the displayed name, which may be the
                    // fallback label rather than a stored name.
                    Text(
                        text = itemName,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("artwork.name.${info.id}")
                            .combinedClickable(
                                enabled = !trash && !busy.value,
                                onClick = openArtworkAction,
                                onLongClickLabel = renameLabel,
                                onLongClick = startRename(
                                    currentName = itemName,
                                    info = info,
                                    store = store,
                                    renaming = renaming,
                                    draft = draft,
                                ),
                            ),
                    )
                }
                // The size line is hidden when either dimension is zero or negative.
                if (info.width > 0 && info.height > 0) {
                    Text(
                        text = stringResource(R.string.canvas_size_pixels, info.width, info.height),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // createdAt and modifiedAt are passed to Date as epoch milliseconds.
                Text(
                    text = "${stringResource(R.string.artwork_created)} ${dateFormat.format(Date(info.createdAt))}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = "${stringResource(R.string.artwork_modified)} ${dateFormat.format(Date(info.modifiedAt))}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Trash rows offer restore and permanent delete. Other rows offer export and canvas
            // resize. Every button is disabled while busy, so operations cannot overlap.
            if (trash) {
                IconButton(
                    onClick = restoreArtwork(store, info, coroutineScope, busy, renaming, draft, onDismiss, onError),
                    modifier = Modifier.size(44.dp),
                    enabled = !busy.value,
                ) {
                    Icon(Icons.Default.Restore, contentDescription = stringResource(R.string.artwork_restore))
                }
                // Permanent delete only raises the confirmation flag. It does not delete directly.
                IconButton(
                    onClick = requestDelete(info = info, confirmDelete = confirmDelete),
                    modifier = Modifier.size(44.dp),
                    enabled = !busy.value,
                ) {
                    Icon(Icons.Default.DeleteForever, contentDescription = stringResource(R.string.artwork_permanently_delete))
                }
            } else {
                IconButton(
                    onClick = requestExport(
                        info = info,
                        store = store,
                        renaming = renaming,
                        draft = draft,
                        confirmExport = confirmExport,
                    ),
                    modifier = Modifier.size(44.dp),
                    enabled = !busy.value,
                ) {
                    Icon(Icons.Default.Image, contentDescription = stringResource(R.string.export_image))
                }
                // Applies the canvas size passed in from outside to this artwork.
                IconButton(
                    onClick = applyCanvasSize(
                        store = store,
                        info = info,
                        canvasSize = canvasSize,
                        coroutineScope = coroutineScope,
                        busy = busy,
                        renaming = renaming,
                        draft = draft,
                        onDismiss = onDismiss,
                        onError = onError,
                    ),
                    modifier = Modifier.size(44.dp),
                    enabled = !busy.value,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_canvas_size),
                        contentDescription = stringResource(R.string.adjust_canvas_size),
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
        // The divider starts past the thumbnail column: 6 dp of row padding plus the 82 dp box is
        // 88 dp, so 90 dp clears it.
        HorizontalDivider(modifier = Modifier.padding(start = 90.dp))
    }
}
