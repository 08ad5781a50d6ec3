package org.melvovik.drawcomic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
private fun ReferenceHistoryPanelBody(
    history: Map<String, ReferenceHistoryAsset>,
    onCloseRequest: () -> Unit,
    onRemoveReference: (Map.Entry<String, ReferenceHistoryAsset>) -> Unit,
    clearRequested: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(drawingPanelBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DrawingPanelHeader(
            title = stringResource(R.string.reference_history),
            onCloseRequest = onCloseRequest,
            true,
        ) {
            ReferenceHistoryHeaderActions(history = history, clearRequested = clearRequested)
        }
        ReferenceHistoryContent(
            history = history,
            onRemoveReference = onRemoveReference,
        )
    }
}

@Composable
private fun RowScope.ReferenceHistoryHeaderActions(
    history: Map<String, ReferenceHistoryAsset>,
    clearRequested: MutableState<Boolean>,
) {
    PanelIconButton(
        resourceId = R.drawable.canvas_trash,
        contentDescription = stringResource(R.string.reference_history_clear),
        onClick = remember { { onClearReferenceHistory(clearRequested) } },
        enabled = history.isNotEmpty(),
    )
}

/**
 * This only raises the flag. Entries are cleared only when the dialog is confirmed.
 */
private fun onClearReferenceHistory(clearRequested: MutableState<Boolean>) {
    clearRequested.setReferenceHistoryVisible(true)
}

@Composable
private fun ReferenceHistoryContent(
    history: Map<String, ReferenceHistoryAsset>,
    onRemoveReference: (Map.Entry<String, ReferenceHistoryAsset>) -> Unit,
) {
    // An empty history shows the message and returns early, so the grid is never composed with
    // zero items.
    if (history.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.reference_history_empty),
                modifier = Modifier.padding(24.dp),
            )
        }
        return
    }
    // Adaptive columns fit as many 116dp cells as the width allows. For example, a 400dp width
    // minus 32dp of padding leaves 368dp, and (368 + 8) / (116 + 8) gives 3 columns of about 117dp
    // each.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 116.dp),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = remember(history, onRemoveReference) {
            {
                ReferenceHistoryGrid(
                    history = history,
                    onRemoveReference = onRemoveReference,
                )
            }
        },
    )
}

private fun LazyGridScope.ReferenceHistoryGrid(
    history: Map<String, ReferenceHistoryAsset>,
    onRemoveReference: (Map.Entry<String, ReferenceHistoryAsset>) -> Unit,
) {
    // Reversing the map's iteration order puts its last entry at the top. Map keys are unique, so
    // the grid item keys can never collide.
    val entries = history.entries.reversed()
    itemsIndexed(
        items = entries,
        key = { _, entry -> entry.key },
    ) { _, entry ->
        ReferenceHistoryItem(
            entry = entry,
            onRemoveReference = onRemoveReference,
        )
    }
}

@Composable
private fun ReferenceHistoryClearDialog(
    clearRequested: MutableState<Boolean>,
    onClearReferenceHistory: () -> Unit,
) {
    val cancelClear = remember(clearRequested) {
        { onCancelReferenceHistory(clearRequested) }
    }
    // Tapping outside or pressing back lowers the flag, the same as Cancel.
    AlertDialog(
        onDismissRequest = cancelClear,
        title = {
            Text(text = stringResource(R.string.reference_history_clear))
        },
        text = {
            Text(text = stringResource(R.string.reference_history_clear_message))
        },
        confirmButton = {
            ReferenceHistoryClearButton(
                clearRequested = clearRequested,
                onClearReferenceHistory = onClearReferenceHistory,
            )
        },
        dismissButton = {
            ReferenceHistoryCancelButton(clearRequested = clearRequested)
        },
    )
}

@Composable
private fun ReferenceHistoryClearButton(
    clearRequested: MutableState<Boolean>,
    onClearReferenceHistory: () -> Unit,
) {
    // The history is cleared first, then the flag is lowered to close the dialog.
    val confirmClear = remember(onClearReferenceHistory) {
        {
            onClearReferenceHistory()
            onCancelReferenceHistory(clearRequested)
        }
    }
    TextButton(onClick = confirmClear) {
        Text(text = stringResource(R.string.reference_history_confirm_clear))
    }
}

private fun onCancelReferenceHistory(clearRequested: MutableState<Boolean>) {
    clearRequested.setReferenceHistoryVisible(false)
}

@Composable
private fun ReferenceHistoryCancelButton(clearRequested: MutableState<Boolean>) {
    val cancelClear = remember {
        { onCancelReferenceHistory(clearRequested) }
    }
    TextButton(onClick = cancelClear) {
        Text(text = stringResource(R.string.cancel))
    }
}

private fun MutableState<Boolean>.setReferenceHistoryVisible(visible: Boolean) {
    value = visible
}
