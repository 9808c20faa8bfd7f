/*
 * Shared helpers for the Robolectric tests: the application context, preferences, activity
 * start-up, clicking, and reading launched screens, shared text and the clipboard. waitFor pumps
 * the main looper while background network threads answer, and signIn creates a signed-in account.
 * Helpers that read launch queues consume them, so their calls must follow the order in which
 * launches happen.
 */
package com.example.vibecatcher

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Helpers; tests that reach the backend need stubs/backend.py running (.ci/run starts it). */
val context: Context get() = RuntimeEnvironment.getApplication()

/**
 * Without a name this reads the app's main preferences file; other files are reached by passing
 * their name.
 */
fun prefs(name: String = "VibeCatcherPrefs") = context.getSharedPreferences(name, Context.MODE_PRIVATE)

/**
 * setup takes the activity through create, start, resume and visible, so its views are ready when
 * it is returned.
 */
inline fun <reified T : Activity> start(intent: Intent? = null): T = Robolectric.buildActivity(T::class.java, intent).setup().get()

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * Each call consumes one recorded launch, so repeated calls see launches in the order they
 * happened.
 */
fun Activity.startedScreen() = shadowOf(this).nextStartedActivity.component?.className

/**
 * Share actions are wrapped in a chooser, so the text sits on the inner intent held in
 * EXTRA_INTENT.
 */
fun Intent.sharedText() = getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!

fun clipboardText() = context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

/** Runs the main looper until the condition holds, while OkHttp threads answer. */
fun waitFor(condition: () -> Boolean) {
    // Polls every 20 ms for up to 15 s, idling the main looper each time so callbacks posted from
    // other threads run. The final assert checks once more, so a timeout fails the test.
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue("condition not met in time", condition())
}

/** Signs up (unless the account exists) and signs in, as RegisterActivity and LoginActivity do. */
fun signIn(email: String = "user${System.nanoTime()}@promptlens.test", password: String = "secret1"): String {
    val signedUp = CountDownLatch(1)
    // The sign-up result is ignored, and the wait does not assert, so an existing account only
    // adds up to 10 s.
    SupabaseManager.signUpWithEmail(context, email, password) { _, _ -> signedUp.countDown() }
    signedUp.await(10, TimeUnit.SECONDS)
    val signedIn = CountDownLatch(1)
    // Only a successful sign-in counts down, so a failure surfaces as this assertion after 10 s.
    SupabaseManager.signInWithEmail(context, email, password) { success, _ -> if (success) signedIn.countDown() }
    assertTrue("sign-in failed: is stubs/backend.py running?", signedIn.await(10, TimeUnit.SECONDS))
    prefs().edit().putBoolean("FIRST_LAUNCH", false).apply()
    return email
}
