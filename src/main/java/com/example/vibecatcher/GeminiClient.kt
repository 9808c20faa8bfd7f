/*
 * Turns a bitmap into downscaled WebP encoded as base64, posts it with a text prompt to a
 * generateContent endpoint through OkHttp, and reports the first text part of the first candidate
 * or an error message. generatePrompt encodes the image once and passes the string to
 * executeRequest, which calls itself to retry, so every attempt reuses the same encoding. The key
 * index is instance state that persists between calls. OkHttp runs the callbacks on its own
 * background thread, so UI work inside them must be posted to the main thread.
 */
package com.example.vibecatcher

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends one image and a prompt to generateContent and moves on to the next key when the service
 * answers 429 or 503. apiKeys must not be empty, since both the indexing and the modulo assume at
 * least one key. endpoint is the generateContent URL, without the key parameter.
 */
class GeminiClient(
    val apiKeys: List<String>,
    val endpoint: String = "https://generativelanguage.googleapis.com/v1/models/gemini-2.5-flash:generateContent"
) {
    /**
     * The index only ever advances, wrapping by modulo, and is never reset: with keys A and B, a
     * 429 on A makes every later request start on B.
     */
    var currentKeyIndex = 0

    /**
     * Each 60-second limit applies separately to connecting, reading and writing; a timeout
     * reaches onFailure as an IOException, which reports the error without trying another key.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Each generatePrompt call leads to exactly one of these two calls, made from a background
     * thread.
     */
    interface Callback {
        fun onSuccess(text: String)
        fun onError(message: String)
    }

    fun generatePrompt(bitmap: Bitmap, systemPrompt: String, callback: Callback) {
        val base64Image = encodeImageToBase64(bitmap)
        executeRequest(base64Image, systemPrompt, callback, 0)
    }

    /**
     * attemptCount counts the key switches made within one generatePrompt call and starts at 0.
     */
    fun executeRequest(base64Image: String, systemPrompt: String, callback: Callback, attemptCount: Int) {
        val currentKey = apiKeys[currentKeyIndex]
        val url = "$endpoint?key=$currentKey"

        val jsonPayload = JSONObject().apply {
            put("contents", JSONArray().apply {
                put(JSONObject().apply {
                    put("parts", JSONArray().apply {
                        // Text part
                        put(JSONObject().apply {
                            put("text", systemPrompt)
                        })
                        // Image part
                        put(JSONObject().apply {
                            put("inlineData", JSONObject().apply {
                                // This type must match the WEBP format used in
                                // encodeImageToBase64; change both together.
                                put("mimeType", "image/webp")
                                put("data", base64Image)
                            })
                        })
                    })
                })
            })
        }

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val body = jsonPayload.toString().toRequestBody(mediaType)

        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e.message ?: "Failed to connect to Gemini API")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!response.isSuccessful) {
                        // The body can be read only once, so it is read before branching because
                        // the last branch needs it.
                        val errorBody = response.body?.string() ?: ""
                        
                        // Check for rate limit or service unavailable
                        if ((response.code == 503 || response.code == 429) && attemptCount < apiKeys.size - 1) {
                            // Try next key
                            currentKeyIndex = (currentKeyIndex + 1) % apiKeys.size
                            // With three keys starting at index 0, repeated 429s run attempts 0, 1
                            // and 2 on keys 0, 1 and 2; at attempt 2 the check 2 < 2 fails, so
                            // each key is tried once before the high-demand message.
                            executeRequest(base64Image, systemPrompt, callback, attemptCount + 1)
                        } else if (response.code == 503 || response.code == 429) {
                            callback.onError("Wow! So many people are loving PromptLens right now! We're experiencing incredibly high demand. Please try again in just a moment ✨")
                        } else {
                            try {
                                // A body shaped as {"error":{"message":...}} yields that message;
                                // a non-JSON or differently shaped body throws and falls back to
                                // the status-code text.
                                val errJson = JSONObject(errorBody)
                                val errMsg = errJson.getJSONObject("error").getString("message")
                                callback.onError("Error: $errMsg")
                            } catch (e: Exception) {
                                callback.onError("Oops! Something went wrong (Error ${response.code}). Please try again.")
                            }
                        }
                        // Returning inside use still closes the response.
                        return
                    }

                    val responseBodyStr = response.body?.string()
                    if (responseBodyStr == null) {
                        callback.onError("Empty response from API")
                        return
                    }

                    try {
                        // Only the first part of the first candidate is read; a reply with no
                        // candidates or no text part throws and is reported as a parse failure.
                        val jsonResponse = JSONObject(responseBodyStr)
                        val candidates = jsonResponse.getJSONArray("candidates")
                        val content = candidates.getJSONObject(0).getJSONObject("content")
                        val parts = content.getJSONArray("parts")
                        val text = parts.getJSONObject(0).getString("text")
                        callback.onSuccess(text.trim())
                    } catch (e: Exception) {
                        callback.onError("Failed to parse response: ${e.message}")
                    }
                }
            }
        })
    }

    fun encodeImageToBase64(bitmap: Bitmap): String {
        // The longer side is capped at 800 and the aspect ratio is kept. 1600x1200 gives a ratio
        // of 0.5 and 800x600; 1000x3000 gives 0.2667 and 266x800, because toInt truncates. Images
        // at or below 800 on both sides are sent unscaled.
        val MAX_DIM = 800
        val width = bitmap.width
        val height = bitmap.height
        
        val scaledBitmap = if (width > MAX_DIM || height > MAX_DIM) {
            val ratio = MAX_DIM.toFloat() / max(width, height)
            val newWidth = (width * ratio).toInt()
            val newHeight = (height * ratio).toInt()
            Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
        } else {
            bitmap
        }

        val outputStream = ByteArrayOutputStream()
        // Use WEBP for compression, quality 75
        scaledBitmap.compress(Bitmap.CompressFormat.WEBP, 75, outputStream)
        val byteArray = outputStream.toByteArray()
        // Only the scaled copy is recycled; the caller's bitmap stays usable.
        if (scaledBitmap != bitmap) {
            scaledBitmap.recycle()
        }
        // NO_WRAP keeps the base64 on one line with no line breaks inside the JSON string.
        return Base64.encodeToString(byteArray, Base64.NO_WRAP)
    }
}
