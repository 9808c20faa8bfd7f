/*
 * Stores all prompts as one JSON array string under the key prompts; save rewrites the whole
 * array, and add prepends by loading then saving.
 */
package com.example.vibecatcher

import android.content.Context
import org.json.JSONArray

/** The saved prompts, newest first, as a JSON array in SharedPreferences. */
object PromptHistory {
    private const val PREFS = "PromptHistoryPrefs"

    fun load(context: Context): MutableList<String> {
        val array = JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("prompts", "[]"))
        return MutableList(array.length()) { array.getString(it) }
    }

    fun save(context: Context, prompts: List<String>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("prompts", JSONArray(prompts).toString()).apply()
    }

    fun add(context: Context, prompt: String) {
        // The new prompt goes first; duplicates are kept and the list is not capped.
        save(context, listOf(prompt) + load(context))
    }
}
