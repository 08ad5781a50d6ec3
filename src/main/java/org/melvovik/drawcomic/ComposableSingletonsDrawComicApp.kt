package org.melvovik.drawcomic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * None of these values capture state, so each is built once and the same instance is reused at
 * every call site.
 */
internal object ComposableSingletonsDrawComicApp {
    internal val `lambda$1401576084`: @Composable (() -> Unit) = { Text(text = stringResource(R.string.fill_working), modifier = Modifier.padding(12.dp)) }

    internal val `lambda$455519048`: @Composable (() -> Unit) = { Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) { CircularProgressIndicator(); Text(text = stringResource(R.string.artwork_export_preparing), textAlign = TextAlign.Center) } }

    /**
     * This reads the 455519048 value while the object initializes, and properties initialize in
     * declaration order, so that value must stay declared above this one or it will still be null
     * here.
     */
    internal val `lambda$1912322563`: @Composable (() -> Unit) = { Surface(shape = RoundedCornerShape(16.dp), content = ComposableSingletonsDrawComicApp.`lambda$455519048`) }

    internal val `lambda$-755124800`: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(R.string.close)) }

    internal val `lambda$-1208615993`: @Composable (() -> Unit) = { Text(text = stringResource(R.string.artwork_operation_failed)) }

    /**
     * This has the same text as the 755124800 value but is a separate instance.
     */
    internal val `lambda$-635004927`: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(R.string.close)) }

    internal val `lambda$-1088496120`: @Composable (() -> Unit) = { Text(text = stringResource(R.string.export_failed_title)) }

    internal val `lambda$-1607788407`: @Composable (() -> Unit) = { Text(text = stringResource(R.string.export_failed_message)) }

    /**
     * The label uses the Unicode minus sign (U+2212), not a hyphen, so swapping it changes the
     * spoken and displayed text.
     */
    internal val `lambda$-1886997192`: @Composable (() -> Unit) = { DrawingIcon(R.drawable.nav_minus, stringResource(R.string.tool_size) + " −0.1") }

    internal val `lambda$72585249`: @Composable (() -> Unit) = { DrawingIcon(R.drawable.nav_plus, stringResource(R.string.tool_size) + " +0.1") }

    /**
     * This empty row content renders nothing in its slot.
     */
    internal val `lambda$-702133367`: @Composable (RowScope.() -> Unit) = {}

    internal val `lambda$-1187164726`: @Composable (() -> Unit) = { Text(text = stringResource(R.string.settings_factory_reset_title)) }

    internal val `lambda$1651389515`: @Composable (() -> Unit) = { Text(text = stringResource(R.string.android_reset_message)) }

    internal val `lambda$1549685699`: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(R.string.settings_factory_reset_action)) }

    internal val `lambda$-1363140411`: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(R.string.artwork_cancel)) }

    internal val `lambda$730623856`: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(R.string.iap_restore)) }

}
