package com.example.vibecatcher

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Free users get FREE_DAILY_LIMIT generations a day; Pro users (is_pro, stored by SupabaseManager
 * from the profile) have no limit. The count is kept in PromptLensPrefs, which logout leaves alone.
 */
object TierManager {
    const val FREE_DAILY_LIMIT = 3

    fun canGenerate(context: Context): Boolean {
        val isPro = context.getSharedPreferences("VibeCatcherPrefs", Context.MODE_PRIVATE).getBoolean("is_pro", false)
        return isPro || todayCount(context) < FREE_DAILY_LIMIT
    }

    fun incrementGeneration(context: Context) {
        prefs(context).edit().putString("generation_day", today()).putInt("generation_count", todayCount(context) + 1).apply()
    }

    private fun todayCount(context: Context): Int {
        val prefs = prefs(context)
        return if (prefs.getString("generation_day", null) == today()) prefs.getInt("generation_count", 0) else 0
    }

    private fun prefs(context: Context) = context.getSharedPreferences("PromptLensPrefs", Context.MODE_PRIVATE)

    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
}
