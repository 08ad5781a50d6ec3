package org.melvovik.drawcomic

import android.content.Context
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shortcut rules. */
@RunWith(RobolectricTestRunner::class)
class PalettePreferencesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private fun shortcuts(json: String) =
        context.getSharedPreferences("drawing.keyboard", Context.MODE_PRIVATE).edit().putString("drawing.keyboard", json).commit()

    @Test
    fun reservedKeysAreRefusedOnlyWithCtrlOrMetaAlone() {
        val c = KeyEvent.KEYCODE_C
        assertTrue(ShortcutChord(c).allowed)
        assertFalse(ShortcutChord(c, KeyEvent.META_CTRL_ON).allowed)
        assertFalse(ShortcutChord(c, KeyEvent.META_META_ON).allowed)
        assertTrue(ShortcutChord(c, KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON).allowed)
        assertTrue(ShortcutChord(KeyEvent.KEYCODE_B, KeyEvent.META_CTRL_ON).allowed)
        assertFalse(ShortcutChord(KeyEvent.KEYCODE_F1).allowed)
        assertFalse(ShortcutChord(c, KeyEvent.META_FUNCTION_ON).allowed)
    }

    @Test
    fun storedShortcutsThatClashOrAreRefusedFallBackToTheirDefaults() {
        val u = KeyEvent.KEYCODE_U
        fun chord(key: Int, mods: Int = 0) = "{\"key\":$key,\"mods\":$mods}"
        // Undo on P clashes with Pencil's default; Redo on Ctrl+C is reserved; Lasso on U is kept.
        shortcuts("{\"Undo\":${chord(KeyEvent.KEYCODE_P)},\"Redo\":${chord(KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON)},\"Lasso\":${chord(u)}}")
        assertEquals(mapOf(ShortcutAction.Lasso to ShortcutChord(u)), ShortcutPreferences.load(context))
        // Two overrides on one key both go; swapped defaults do not clash.
        shortcuts("{\"Undo\":${chord(u)},\"Redo\":${chord(u)},\"Pencil\":${chord(KeyEvent.KEYCODE_W)},\"Watercolor\":${chord(KeyEvent.KEYCODE_P)}}")
        assertEquals(
            mapOf(ShortcutAction.Pencil to ShortcutChord(KeyEvent.KEYCODE_W), ShortcutAction.Watercolor to ShortcutChord(KeyEvent.KEYCODE_P)),
            ShortcutPreferences.load(context),
        )
        // Dropping Undo's override returns it to Ctrl+Z, where Redo's override now clashes too.
        shortcuts("{\"Undo\":${chord(KeyEvent.KEYCODE_P)},\"Redo\":${chord(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON)}}")
        assertEquals(emptyMap<ShortcutAction, ShortcutChord>(), ShortcutPreferences.load(context))
        // An entry without "mods" or unparsable JSON loses every override.
        shortcuts("{\"Lasso\":${chord(u)},\"Undo\":{\"key\":$u}}")
        assertEquals(emptyMap<ShortcutAction, ShortcutChord>(), ShortcutPreferences.load(context))
        shortcuts("{")
        assertEquals(emptyMap<ShortcutAction, ShortcutChord>(), ShortcutPreferences.load(context))
    }
}
