package com.example.vibecatcher

import android.content.Context

/** Keeps the session token in a private preferences file of its own, apart from VibeCatcherPrefs. */
object SecureStorage {
    private const val PREFS = "PromptLensSecure"

    fun saveToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("access_token", token).apply()
    }

    fun getToken(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("access_token", null)
}
