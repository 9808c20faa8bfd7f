/*
 * Turns each backend operation into a single use of call, which builds an OkHttp request with the
 * anon key, enqueues it and routes the outcome to a success or an error lambda. Sign-in stores the
 * access token in SecureStorage and the user id in VibeCatcherPrefs. fetchUserProfile later sends
 * that token as its bearer and caches is_pro. Requests without a token send the anon key as bearer
 * instead.
 */
package com.example.vibecatcher

import android.content.Context
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Supabase's REST API (auth/v1 and rest/v1). Callbacks run on an OkHttp thread, so callers switch
 * to the UI thread themselves.
 */
object SupabaseManager {
    /** The backend: the stand-in in stubs/ on this machine (see README). */
    @Volatile
    var supabaseUrl = "http://127.0.0.1:54321"
    const val SUPABASE_ANON_KEY = "promptlens-anon-key"

    /**
     * One client serves every request, so connections and threads are reused.
     */
    private val client = OkHttpClient()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * An empty token counts as signed out, as does no token.
     */
    fun isAuthenticated(context: Context): Boolean = !SecureStorage.getToken(context).isNullOrEmpty()

    fun signUpWithEmail(context: Context, email: String, password: String, callback: (Boolean, String) -> Unit) {
        val body = JSONObject().put("email", email).put("password", password)
        // The signup response body is not read; no token is stored, so the user still has to sign
        // in.
        call("auth/v1/signup", body, null, { callback(false, it) }) {
            callback(true, "Account created! Please sign in.")
        }
    }

    /** Stores the access token and the user's id ("user_id" in VibeCatcherPrefs) on success. */
    fun signInWithEmail(context: Context, email: String, password: String, callback: (Boolean, String) -> Unit) {
        val body = JSONObject().put("email", email).put("password", password)
        // A body without access_token or user.id throws JSONException, which call reports as an
        // unexpected answer; the token is saved before user.id is read.
        call("auth/v1/token?grant_type=password", body, null, { callback(false, it) }) { text ->
            val session = JSONObject(text)
            SecureStorage.saveToken(context, session.getString("access_token"))
            context.getSharedPreferences("VibeCatcherPrefs", Context.MODE_PRIVATE).edit()
                .putString("user_id", session.getJSONObject("user").getString("id")).apply()
            callback(true, "Signed in")
        }
    }

    fun sendPasswordResetEmail(context: Context, email: String, callback: (Boolean, String) -> Unit) {
        call("auth/v1/recover", JSONObject().put("email", email), null, { callback(false, it) }) {
            callback(true, "Password reset email sent to $email")
        }
    }

    /** Reads the signed-in user's profile row and keeps its is_pro flag for TierManager. */
    fun fetchUserProfile(context: Context, callback: (Boolean, String?, Boolean, Int) -> Unit) {
        val token = SecureStorage.getToken(context)
        // Without a token the callback runs at once on the caller's thread, not on an OkHttp
        // thread.
        if (token.isNullOrEmpty()) return callback(false, null, false, 0)
        call("rest/v1/profiles?select=email,is_pro,referrals_count", null, token, { callback(false, null, false, 0) }) { text ->
            val row = JSONArray(text).getJSONObject(0)
            // Only the first row is read, and an empty array throws JSONException, which call
            // turns into the error callback. A missing is_pro or referrals_count reads as false or
            // 0, while email is required.
            val isPro = row.optBoolean("is_pro")
            context.getSharedPreferences("VibeCatcherPrefs", Context.MODE_PRIVATE).edit().putBoolean("is_pro", isPro).apply()
            callback(true, row.getString("email"), isPro, row.optInt("referrals_count"))
        }
    }

    fun fetchLatestAnnouncement(callback: (Boolean, String?, String?) -> Unit) {
        // Only the newest announcement is read; an empty table ends in the error callback.
        call("rest/v1/announcements?select=title,body&order=created_at.desc&limit=1", null, null, { callback(false, null, null) }) { text ->
            val row = JSONArray(text).getJSONObject(0)
            callback(true, row.getString("title"), row.getString("body"))
        }
    }

    /** The newest release: its version code and the link to the update. */
    fun fetchLatestVersion(callback: (Boolean, Int, String?) -> Unit) {
        call("rest/v1/app_versions?select=version_code,update_url&order=version_code.desc&limit=1", null, null, { callback(false, 0, null) }) { text ->
            val row = JSONArray(text).getJSONObject(0)
            callback(true, row.getInt("version_code"), row.getString("update_url"))
        }
    }

    /** POSTs body when given, else GETs; failures of any kind reach onError as a message. */
    private fun call(path: String, body: JSONObject?, token: String?, onError: (String) -> Unit, onSuccess: (String) -> Unit) {
        // supabaseUrl is read afresh for each request, and @Volatile makes a change from another
        // thread visible to the next one.
        val request = Request.Builder().url("$supabaseUrl/$path")
            .header("apikey", SUPABASE_ANON_KEY)
            .header("Authorization", "Bearer ${token ?: SUPABASE_ANON_KEY}")
        // Without a body the builder stays a GET.
        if (body != null) request.post(body.toString().toRequestBody(JSON))
        client.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onError(e.message ?: "Network error")

            override fun onResponse(call: Call, response: Response) {
                // use closes the response once the body is read, before either callback runs.
                val text = response.use { it.body?.string().orEmpty() }
                try {
                    if (response.isSuccessful) onSuccess(text) else onError(errorMessage(text, response.code))
                } catch (e: JSONException) {
                    onError("Unexpected answer from the server")
                }
            }
        })
    }

    private fun errorMessage(text: String, code: Int): String {
        val json = try { JSONObject(text) } catch (e: JSONException) { JSONObject() }
        // The first non-empty field of the three wins: {"error_description":"Invalid login
        // credentials"} yields that text, while a non-JSON 502 body yields Request failed (502).
        return listOf("msg", "error_description", "message").map { json.optString(it) }
            .firstOrNull { it.isNotEmpty() } ?: "Request failed ($code)"
    }
}
