/*
 * Holds fixed composable lambdas as fields of one object, so each piece of slot content (texts,
 * icons and a progress panel) is built once and then passed by reference wherever a composable
 * slot is expected. Each lambda reads only string or drawable resources, so the text is localized
 * at the moment it composes, not when the field is created. Lambdas typed with a RowScope receiver
 * fit row-scoped slots such as Material3 button content. The rest take no receiver and suit title,
 * text or icon slots.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * A Kotlin object is created once, on first access, and its fields are initialized in declaration
 * order.
 */
internal object ComposableSingletonsDrawComicApp {
    /**
     * The 12 dp padding is applied inside the text content itself, not by whatever container shows
     * it.
     */
    internal val fillWorkingText: @Composable (() -> Unit) = { Text(text = stringResource(R.string.fill_working), modifier = Modifier.padding(12.dp)) }

    /**
     * The spinner and the label are centered horizontally with 16 dp between them.
     * TextAlign.Center keeps a wrapped label centered line by line.
     */
    internal val exportPreparingContent: @Composable (() -> Unit) = { Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) { CircularProgressIndicator(); Text(text = stringResource(R.string.artwork_export_preparing), textAlign = TextAlign.Center) } }

    /**
     * exportPreparingContent in a rounded Surface; the host puts that content in its own Surface.
     */
    internal val exportPreparingSurface: @Composable (() -> Unit) = { Surface(shape = RoundedCornerShape(16.dp), content = ComposableSingletonsDrawComicApp.exportPreparingContent) }

    /**
     * The RowScope receiver lets this be passed directly where a row-scoped content lambda is
     * required.
     */
    internal val artworkErrorCloseText: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(R.string.close)) }

    /**
     * The generic operation-failed string gives the message no detail about the failure.
     */
    internal val artworkErrorText: @Composable (() -> Unit) = { Text(text = stringResource(R.string.artwork_operation_failed)) }

    /**
     * This has the same text as artworkErrorCloseText but is a separate instance.
     */
    internal val exportErrorCloseText: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(R.string.close)) }

    internal val exportErrorTitle: @Composable (() -> Unit) = { Text(text = stringResource(R.string.export_failed_title)) }

    internal val exportErrorMessage: @Composable (() -> Unit) = { Text(text = stringResource(R.string.export_failed_message)) }

    /**
     * The description joins the localized tool_size label with a fixed suffix that is not a
     * resource. A label of "Size" gives "Size −0.1", written with a minus sign rather than a
     * hyphen.
     */
    internal val sizeDecreaseIcon: @Composable (() -> Unit) = { DrawingIcon(R.drawable.nav_minus, stringResource(R.string.tool_size) + " −0.1") }

    /**
     * This mirrors the decrease icon with the nav_plus drawable and a "+0.1" suffix.
     */
    internal val sizeIncreaseIcon: @Composable (() -> Unit) = { DrawingIcon(R.drawable.nav_plus, stringResource(R.string.tool_size) + " +0.1") }

    /**
     * This renders nothing, for a row-scoped slot that must be filled but should show no content.
     */
    internal val emptyRowContent: @Composable (RowScope.() -> Unit) = {}

    internal val factoryResetTitle: @Composable (() -> Unit) = { Text(text = stringResource(R.string.settings_factory_reset_title)) }

    internal val factoryResetMessage: @Composable (() -> Unit) = { Text(text = stringResource(R.string.android_reset_message)) }

    internal val factoryResetActionText: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(R.string.settings_factory_reset_action)) }

    /**
     * The cancel label reuses the artwork_cancel string rather than a reset-specific one.
     */
    internal val factoryResetCancelText: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(R.string.artwork_cancel)) }

    internal val restorePurchasesText: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(R.string.iap_restore)) }

    /*
     * Contents the host doesn't show: another close text, back and close icons, "Apply", the trace
     * library's "Back", another restore text and the export failure's texts.
     * These hold stateless composable content as fixed values. Nothing inside reads outside state, so
     * recomposition reuses the same instance.
     */
    internal val closeText: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(text = stringResource(R.string.close))
        }

    internal val backIcon: @Composable () -> Unit =
        @Composable
        {
            // The back icon's content description is the close string, so accessibility services
            // announce it as close.
            Icon(painter = painterResource(R.drawable.ic_back_ios_new), contentDescription =
                    stringResource(R.string.close))
        }

    internal val closeIcon: @Composable () -> Unit =
        @Composable
        {
            // This uses the built-in Material Close vector, so it needs no drawable resource.
            Icon(imageVector = Icons.Filled.Close, contentDescription = stringResource(R.string.close))
        }

    internal val applyText: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(text = stringResource(R.string.apply))
        }

    internal val backText: @Composable RowScope.() -> Unit =
        @Composable
        {
            // The label comes from the trace_library_back string.
            Text(text = stringResource(R.string.trace_library_back))
        }

    internal val restoreText: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(text = stringResource(R.string.iap_restore))
        }

    internal val exportFailedTitle: @Composable () -> Unit =
        @Composable
        {
            Text(text = stringResource(R.string.export_failed_title))
        }

    internal val exportFailedMessage: @Composable () -> Unit =
        @Composable
        {
            Text(text = stringResource(R.string.export_failed_message))
        }
}
