/*
 * Runs GeminiClient against the endpoint that FloatingService uses. The generate helper sends a
 * blank 1200×600 bitmap and blocks for up to 20 seconds on a queue that the callback fills. Errors
 * are turned into "error: " strings, so both outcomes can be checked as text.
 */
package com.example.vibecatcher

import android.graphics.Bitmap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GenerateTest {
    private fun generate(client: GeminiClient): String {
        val answers = LinkedBlockingQueue<String>()
        client.generatePrompt(Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888), "Describe it: briefly", object : GeminiClient.Callback {
            override fun onSuccess(text: String) { answers.add(text) }
            override fun onError(message: String) { answers.add("error: $message") }
        })
        return answers.poll(20, TimeUnit.SECONDS)!!
    }

    @Test
    fun rotatesKeysOn429ThenReportsHighDemand() {
        // The nanoTime suffix makes the keys new on each run, so call counts left over from
        // earlier runs do not apply.
        val run = System.nanoTime()
        val client = GeminiClient(listOf("AIza-a$run", "AIza-b$run"), FloatingService.GEMINI_ENDPOINT)
        // The stand-in allows two calls a minute per key.
        assertTrue(generate(client).matches(Regex("From a \\d+-byte image/webp image: Describe it.")))
        generate(client)
        assertTrue(generate(client).startsWith("From a"))
        // Calls one and two use key a. Call three is refused with 429, so the client moves to key
        // b, which answers.
        assertEquals(1, client.currentKeyIndex)
        generate(client)
        // Call four is key b's second. Call five is refused on key b and no key is left, so the
        // high-demand message is reported.
        assertTrue(generate(client).startsWith("error: Wow! So many people"))
    }

    @Test
    fun otherErrorsShowTheServiceMessage() {
        val client = GeminiClient(listOf("bad-key"), FloatingService.GEMINI_ENDPOINT)
        // Failures other than 429 pass the service's own message through, prefixed with "Error: ".
        assertEquals("error: Error: API key not valid. Please pass a valid API key.", generate(client))
    }
}
