/*
 * Lays out one atlas page inside a BoxWithConstraints scope as a vertically scrolling column: a
 * preview area sized from the available width and height and the image's aspect ratio, followed by
 * the title, caption and page number. The preview bitmap comes from the primary result, or the
 * fallback result when the primary has none. Only the primary bitmap is ever handed to onUse. With
 * no bitmap, the area shows an unlock button, a lock icon, an empty message or a progress
 * indicator, depending on page.locked, onLocked and traceThumbnailReady.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * A null model and a failed Result are treated the same: neither gives a bitmap. The receiver
 * scope supplies maxWidth and maxHeight for the sizing below.
 */
@Composable
private fun BoxWithConstraintsScope.AtlasImagePageContent(
    imageModel: Result<Bitmap>?,
    fallbackImageModel: Result<Bitmap>?,
    page: AtlasPage,
    onLocked: (() -> Unit)?,
    traceThumbnailReady: Boolean,
    onUse: ((Bitmap) -> Unit)?,
    pageIndex: Int,
) {
    // 只有主图可作为新底图；预览在主图缺失时退回备用图。
    val primary = imageModel?.getOrNull()
    val resolved = primary ?: fallbackImageModel?.getOrNull()
    // Width over height. For example, an 800 by 1200 bitmap gives about 0.667. It stays null when
    // there is no bitmap, and the sizing then falls back to the full bounds.
    val aspectRatio = resolved?.let { it.width.toFloat() / it.height }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("atlas.page.scroll")
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 预览高度：先按说明文字和横竖屏预留下方空间，再按图片宽高比收窄，宽度不超出可视区。
        val reservedPreviewHeight = if (page.caption.isBlank()) {
            // Space kept below the preview for the text column: 72dp with no caption, 132dp in
            // landscape and 210dp in portrait.
            72.dp
        } else if (maxWidth > maxHeight) {
            132.dp
        } else {
            210.dp
        }
        // The result is clamped so the preview gets at least 220dp but never more than maxHeight.
        // For example, 800 minus 210 gives 590 and is kept, 300 minus 210 gives 90 and is raised
        // to 220, and with maxHeight at 150 both bounds are 150.
        val maxPreviewHeight = (maxHeight - reservedPreviewHeight).coerceIn(
            minOf(220.dp, maxHeight),
            maxHeight,
        )
        val availablePreviewHeight = if (aspectRatio == null) {
            maxPreviewHeight
        } else {
            // The height is limited by the full-width height and the cap. For example, maxWidth
            // 400 at 0.667 gives 600, capped to 590, and the width below becomes min(400, 590 ×
            // 0.667 ≈ 393) = 393.
            minOf(maxWidth / aspectRatio, maxPreviewHeight)
        }
        val previewWidth = if (aspectRatio == null) {
            maxWidth
        } else {
            minOf(maxWidth, availablePreviewHeight * aspectRatio)
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(availablePreviewHeight),
            contentAlignment = Alignment.Center,
        ) {
            if (resolved != null) {
                Box(
                    modifier = Modifier
                        .width(previewWidth)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Keyed on the bitmap, so the conversion runs again only when the resolved
                    // bitmap changes.
                    val imageBitmap = remember(resolved) { resolved.asImageBitmap() }
                    InspectableImage(
                        imageBitmap,
                        2f,
                        page.title,
                        Modifier
                            .fillMaxSize()
                            .testTag("reader.image"),
                    )
                    // While this flag is true, the progress indicator is drawn over the
                    // bottom-right corner of the image.
                    if (traceThumbnailReady) {
                        TraceThumbnailProgress(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(8.dp),
                        )
                    }
                    // The check requires primary, so a preview coming only from the fallback shows
                    // no use button.
                    if (onUse != null && primary != null) {
                        Button(
                            onClick = { onUse(primary) },
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(8.dp)
                                .testTag("atlas.useAsTrace"),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                        ) {
                            useAsTraceLabel()
                        }
                    }
                }
            } else if (page.locked) {
                // Pro 锁定页：有解锁回调时给出解锁按钮，否则只显示锁图标。
                if (onLocked != null) {
                    Button(onClick = onLocked) {
                        unlockLabel()
                    }
                } else {
                    Icon(
                        imageVector = Icons.Outlined.Lock,
                        contentDescription = stringResource(R.string.pro_user),
                    )
                }
            } else if (!traceThumbnailReady && (imageModel != null || fallbackImageModel != null)) {
                Text(
                    text = stringResource(R.string.trace_picker_empty),
                    modifier = Modifier.padding(24.dp),
                    textAlign = TextAlign.Center,
                )
            } else {
                // Also reached when both models are null, so a page that is still loading shows
                // progress rather than the empty message.
                TraceThumbnailProgress()
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A null or blank title adds no Text at all, so the spacing does not leave a gap for
            // it.
            page.title?.takeIf { it.isNotBlank() }?.let { title ->
                Text(text = title, style = MaterialTheme.typography.titleMedium)
            }
            if (page.caption.isNotBlank()) {
                Text(text = page.caption, style = MaterialTheme.typography.bodyMedium)
            }
            // pageIndex goes into the format string exactly as passed, with no offset added here.
            Text(
                text = stringResource(R.string.story_library_page_short_format, pageIndex),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
