package org.melvovik.drawcomic

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.stubs.StubServer
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches MainActivity under Robolectric (the app's host here), writes a PNG of the
 * screen to target/start.png (or -Dscreenshot=FILE) and prints the texts on it. Run by
 * `mvn -B test -Plaunch`. It draws in NATIVE graphics (x86_64 or aarch64 Linux); the tests keep the
 * default mode.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartApp {
    /** The stand-in asset and payments servers (stubs/README.md), up before the activity starts. */
    @get:Rule(order = 0) val stub = StubServer()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    init {
        // The native runtime looks up its JNI classes on its first decode and aborts the JVM when
        // that runs off the main thread (the picker and the center decode on workers): one decode
        // here, on the main thread, comes first.
        BitmapFactory.decodeFile("stubs/data/assets/images/cat.png")
    }

    @Test
    fun start() {
        repeat(10) { rule.mainClock.advanceTimeBy(100); rule.waitForIdle(); Thread.sleep(50) }
        val decor = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { decor.draw(Canvas(screen)) }
        val file = File(System.getProperty("screenshot") ?: "target/start.png")
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${file.absolutePath} (${screen.width}×${screen.height})")
        rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            }
            .distinct()
            .forEach { println("Text: $it") }
    }
}
