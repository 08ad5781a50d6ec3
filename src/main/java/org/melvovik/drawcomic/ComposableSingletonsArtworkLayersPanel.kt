/*
 * Supplies fixed composable lambdas that draw icons and text labels for menus, buttons and
 * dialogs, to be passed into other composables as slot content. Icons come from app drawables
 * through DrawingIcon or from Material outlined vectors, and every label reads its text from
 * string resources when composed. Because each lambda is held in a property of a singleton object,
 * callers pass the same instance on every recomposition instead of allocating a new lambda.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Each property is set once, when the object is first used, and is never reassigned.
 */
internal object ComposableSingletonsArtworkLayersPanel {
    /**
     * Gives DrawingIcon a localized description, unlike renameIcon, copyIcon and trashIcon, which
     * pass only the drawable.
     */
    val moreToolsIcon: @Composable () -> Unit = {
        DrawingIcon(
            icon = R.drawable.canvas_more,
            description = stringResource(R.string.tools_more),
        )
    }

    val layerRenameText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.layer_rename),
        )
    }

    val renameIcon: @Composable () -> Unit = {
        DrawingIcon(
            icon = R.drawable.nav_rename,
        )
    }

    val layerDuplicateText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.layer_duplicate),
        )
    }

    val copyIcon: @Composable () -> Unit = {
        DrawingIcon(
            icon = R.drawable.nav_copy,
        )
    }

    val layerMoveUpText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.layer_move_up),
        )
    }

    /**
     * A null contentDescription marks the arrow as decorative for accessibility services.
     */
    val arrowUpIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowUpward,
            contentDescription = null,
        )
    }

    val layerMoveDownText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.layer_move_down),
        )
    }

    val arrowDownIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowDownward,
            contentDescription = null,
        )
    }

    val trashIcon: @Composable () -> Unit = {
        DrawingIcon(
            icon = R.drawable.canvas_trash,
        )
    }

    val referenceHistoryIcon: @Composable () -> Unit = {
        DrawingIcon(
            icon = R.drawable.canvas_reference_history,
            description = stringResource(R.string.reference_history),
        )
    }

    val traceGalleryIcon: @Composable () -> Unit = {
        DrawingIcon(
            icon = R.drawable.canvas_gallery,
            description = stringResource(R.string.trace_picker_title),
        )
    }

    val layerNameText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.layer_name),
        )
    }

    /**
     * The RowScope receiver lets this lambda fill slots typed as row content, such as Material3
     * button content, even though the body does not use the scope.
     */
    val layerDeleteButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.layer_delete),
        )
    }

    val artworkCancelText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.artwork_cancel),
        )
    }

    /**
     * No RowScope receiver, so it fits plain composable slots, unlike the clear-button label
     * below.
     */
    val referenceHistoryClearPromptText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.reference_history_clear_prompt),
        )
    }

    val referenceHistoryClearText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.reference_history_clear),
        )
    }

    /**
     * Shows the same artwork_cancel string as artworkCancelText, as a separate lambda instance.
     */
    val artworkCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.artwork_cancel),
        )
    }
}
