/*
 * Shows the signed-in account's email and tier and offers password reset and logout. The profile
 * arrives later through SupabaseManager.fetchUserProfile, whose callback is moved onto the UI
 * thread before any view is touched. The change-password button depends on that callback having
 * written an email into the label, and checks for an "@" to tell a loaded email apart from other
 * text. Logout clears local preferences and the stored token, then restarts at LoginActivity in a
 * fresh task.
 */
package com.example.vibecatcher

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

class AccountSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_settings)

        val topAppBar = findViewById<MaterialToolbar>(R.id.topAppBar)
        setSupportActionBar(topAppBar)
        // The navigation icon only finishes, returning to whichever activity launched this one.
        topAppBar.setNavigationOnClickListener { finish() }

        val tvUserEmail = findViewById<TextView>(R.id.tvUserEmail)
        val viewProRing = findViewById<View>(R.id.viewProRing)
        val viewFreeRing = findViewById<View>(R.id.viewFreeRing)
        val tvProBadge = findViewById<TextView>(R.id.tvProBadge)
        val btnChangePassword = findViewById<MaterialButton>(R.id.btnChangePassword)
        val btnLogout = findViewById<MaterialButton>(R.id.btnLogout)
        val bgGlow = findViewById<GeminiHomeBackgroundView>(R.id.bgGlow)

        // Touch interaction for aura effect
        findViewById<View>(android.R.id.content).setOnTouchListener { _, event ->
            bgGlow.updateTouch(event.x, event.y)
            // A lifted or cancelled gesture moves the glow point far off the top-left of the
            // screen, so the aura does not stay where the finger left.
            if (event.action == android.view.MotionEvent.ACTION_UP || event.action == android.view.MotionEvent.ACTION_CANCEL) {
                bgGlow.updateTouch(-1000f, -1000f)
            }
            true // Children still get touches first
        }

        // Fetch fresh data
        SupabaseManager.fetchUserProfile(this) { success, email, isPro, _ ->
            runOnUiThread {
                // On success exactly one of the two rings is shown, and the badge text and
                // background match that tier; the callback's fourth value is ignored on this
                // screen.
                if (success) {
                    tvUserEmail.text = email
                    
                    if (isPro) {
                        viewProRing.visibility = View.VISIBLE
                        viewFreeRing.visibility = View.GONE
                        tvProBadge.text = "PRO TIER"
                        tvProBadge.setBackgroundResource(R.drawable.bg_badge_pro)
                    } else {
                        viewProRing.visibility = View.GONE
                        viewFreeRing.visibility = View.VISIBLE
                        tvProBadge.text = "FREE TIER"
                        tvProBadge.setBackgroundResource(R.drawable.bg_badge_free)
                    }
                } else {
                    // On failure only the email label changes, so the rings and badge keep their
                    // layout defaults.
                    tvUserEmail.text = "Error loading profile"
                }
            }
        }

        btnChangePassword.setOnClickListener {
            // The address is read back from the label, so it is whatever the profile callback last
            // wrote there.
            val currentEmail = tvUserEmail.text.toString()
            // The error text set above has no "@", so after a failed load the reset is never sent
            // and the wait message is shown instead.
            if (currentEmail.contains("@")) {
                Toast.makeText(this, "Sending reset email...", Toast.LENGTH_SHORT).show()
                // The returned message is shown whether or not the reset succeeded; the success
                // flag is not used.
                SupabaseManager.sendPasswordResetEmail(this, currentEmail) { success, msg ->
                    runOnUiThread {
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                Toast.makeText(this, "Please wait for profile to load", Toast.LENGTH_SHORT).show()
            }
        }

        btnLogout.setOnClickListener {
            // Clearing the whole preferences file also removes "user_id", which AffiliateActivity
            // reads to build the invite link.
            val prefs = getSharedPreferences("VibeCatcherPrefs", MODE_PRIVATE)
            prefs.edit().clear().apply()
            SecureStorage.saveToken(this, "") // Also wipe the saved token
            
            val intent = Intent(this, LoginActivity::class.java)
            // CLEAR_TASK with NEW_TASK discards every activity in the task, so Back cannot return
            // to signed-in screens.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }
}
