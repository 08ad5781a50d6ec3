/*
 * Renders one catalog topic as a tappable card in a lazy grid, with a cover bitmap and a localized
 * title. The card is identified by pane, parent id and topic id. That same triple decides whether
 * the border is highlighted. A tap records the topic id in shared state and then reports a new
 * selection to the caller.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import org.melvovik.drawcomic.model.CatalogTopic
import org.melvovik.drawcomic.model.TraceDrawingCatalogConfiguration
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration

@Composable
internal fun LazyGridItemScope.CatalogTopicItem(
    items: List<CatalogTopic>,
    index: Int,
    parent: TraceDrawingCatalogConfiguration,
    root: TraceDrawingKitConfiguration,
    selection: CatalogSelection,
    pane: String,
    activeTopicId: MutableState<String?>,
    onSelection: (CatalogSelection) -> Unit,
    locales: List<String>,
) {
    // Indexing throws if index is outside items, so the index must come from this same list.
    val topic = items[index]
    // The cover template depends on both the parent catalog and the root kit; the image itself is
    // read later through bitmap.value.
    val bitmap = rememberTemplateBitmap(topic.coverTemplate(parent, root), root)
    // Checks the same triple that a tap builds, so a card shows as selected once the caller passes
    // that selection back in.
    val selected = selection.matches(pane, parent.id, topic.id)
    // Clip comes before background so the grey fill takes the rounded shape; an unselected card
    // keeps a zero-width transparent border rather than dropping the modifier.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFF2F2F7))
            .border(
                if (selected) 2.dp else 0.dp,
                if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
                RoundedCornerShape(16.dp),
            )
            .clickable(
                onClick = remember(activeTopicId, topic, onSelection, pane, parent) {
                    {
                        // The shared id is set before the callback runs, so code reacting to
                        // onSelection already sees the new active topic.
                        activeTopicId.value = topic.id
                        onSelection(CatalogSelection(pane, parent.id, topic.id))
                    }
                },
            )
            .padding(8.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White),
            contentAlignment = Alignment.TopStart,
        ) {
            // While the bitmap is null the box stays plain white; once present, it is cropped to
            // fill the 150dp area.
            bitmap.value?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // The title is looked up on the topic's catalog by topic id, using the given locales list.
        Text(
            topic.catalog.localizedTitle(topic.id, locales),
            modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
