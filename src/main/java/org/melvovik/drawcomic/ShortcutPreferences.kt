/*
 * Stores custom bindings as one JSON string in SharedPreferences and maps a pressed chord to an
 * action. Any action missing from a bindings map falls back to its default chord, both in load's
 * clash check and in action lookup.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.view.KeyEvent
import org.json.JSONObject

object ShortcutPreferences {
    private const val Key = "drawing.keyboard"

    fun load(context: Context): Map<ShortcutAction, ShortcutChord> {
        val stored = context.getSharedPreferences(Key, Context.MODE_PRIVATE).getString(Key, null)
            ?: return emptyMap()
        // A JSON error, such as a bound action lacking an integer key or mods, makes load return
        // an empty map.
        return runCatching {
            val json = JSONObject(stored)
            val bindings = ShortcutAction.entries.mapNotNull { action ->
                json.optJSONObject(action.name)?.let {
                    ShortcutChord(it.getInt("key"), it.getInt("mods"))
                }?.takeIf(ShortcutChord::allowed)?.let { action to it }
            }.toMap().toMutableMap()
            // Drop stored bindings that clash with another action until no clash remains.
            while (true) {
                // Example: a stored Eraser on plain P clashes with Pencil's default, so Eraser
                // alone is dropped; a dropped action returns to its default, which may clash with
                // another stored binding, hence the repeat.
                val conflicts = ShortcutAction.entries
                    .groupBy { bindings[it] ?: it.default }
                    .values
                    .filter { it.size > 1 }
                    .flatten()
                    .filter(bindings::contains)
                if (conflicts.isEmpty()) break
                conflicts.forEach(bindings::remove)
            }
            bindings.toMap()
        }
            .getOrDefault(emptyMap())
    }

    fun save(context: Context, bindings: Map<ShortcutAction, ShortcutChord>) {
        val json = JSONObject()
        bindings.forEach { (action, chord) ->
            json.put(action.name, JSONObject().put("key", chord.key).put("mods", chord.modifiers))
        }
        context.getSharedPreferences(Key, Context.MODE_PRIVATE).edit()
            .putString(Key, json.toString()).apply()
    }

    fun action(chord: ShortcutChord, bindings: Map<ShortcutAction, ShortcutChord>): ShortcutAction? {
        // When actions share a chord, the first in entry order wins.
        ShortcutAction.entries.firstOrNull { (bindings[it] ?: it.default) == chord }?.let { return it }
        // Example: ⌘+Z with no binding of its own retries as Ctrl+Z, which is Undo by default.
        if (KeyEvent.META_META_ON and chord.modifiers == 0) return null
        // Without a direct match, Meta falls back to the Ctrl binding.
        val equivalent = ShortcutChord(
            chord.key, chord.modifiers and KeyEvent.META_META_ON.inv() or KeyEvent.META_CTRL_ON
        )
        return ShortcutAction.entries.firstOrNull { (bindings[it] ?: it.default) == equivalent }
    }
}
