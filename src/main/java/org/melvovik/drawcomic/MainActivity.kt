package org.melvovik.drawcomic

import android.content.ComponentCallbacks2
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import kotlinx.coroutines.flow.MutableStateFlow
import org.melvovik.drawcomic.data.traceImages

/**
 * The single activity. It owns:
 *
 * - "a piece of art handed to me from outside". This arrives from outside Compose (`onCreate`,
 *   `onNewIntent`), so the activity holds it in a small [MutableStateFlow] that the composition
 *   observes.
 * - the current keyboard shortcut handler, which sees key events before normal dispatch.
 * - application-wide cache policy: under memory pressure the page previews and the in-memory
 *   Trace-bitmap cache are dropped.
 */
class MainActivity : ComponentActivity() {
    /**
     * Null means no art is waiting for the composition.
     */
    internal val incoming = MutableStateFlow<ArtworkHandoff?>(null)
    /**
     * While null, every key event goes straight to normal dispatch.
     */
    internal var handleShortcut: ((KeyEvent) -> Boolean)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PdfPageLayers.initialize(applicationContext)
        // Only take an external handoff on the first launch; a recreated activity carries the same
        // Intent.
        if (savedInstanceState == null) {
            incoming.value = ArtworkHandoff.from(intent)
        }
        // Paint edge-to-edge so the content backdrop extends under the status/navigation bars.
        enableEdgeToEdge()
        setContent { DrawComicApp() }
    }

    /**
     * A new Intent while the activity is alive: keep it as the current one and pass on any art it
     * carries. An Intent without art leaves the pending handoff untouched.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the launch Intent so later reads of intent see this one.
        setIntent(intent)
        ArtworkHandoff.from(intent)?.let { incoming.value = it }
    }

    /**
     * Offers every key event to the current shortcut handler before normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A handler returning true consumes the event. No handler, or a false result, falls
        // through to normal dispatch.
        if (handleShortcut?.invoke(event) == true) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Levels at or above UI_HIDDEN (UI hidden, background, complete) drop both caches; the
        // lower levels reported while the app is still running keep them.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            PdfPageLayers.clearPreviews()
            traceImages.clearMemoryCache()
        }
    }
}
