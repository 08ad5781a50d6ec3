/*
 * Wraps content in MaterialTheme with a fixed light scheme and the shared Typography, so
 * descendants read these values through MaterialTheme.
 */
package org.melvovik.drawcomic.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Primary, secondary and tertiary all use AccentBlue; roles not set here keep the lightColorScheme
 * defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = AccentBlue,
    secondary = AccentBlue,
    tertiary = AccentBlue,
    background = CanvasBackgroundBottom,
    surface = Color.White,
    surfaceVariant = SecondaryFill,
)

@Composable
fun TraceDrawingTheme(
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = LightColorScheme,
        typography = Typography,
        content = content,
    )
}
