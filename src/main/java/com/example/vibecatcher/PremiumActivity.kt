/*
 * Shown when TierManager refuses a generation. It offers a close action and a share sheet with an
 * invite message. The message carries a link built from the stored user id.
 */
package com.example.vibecatcher

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class PremiumActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        val tvClose = findViewById<TextView>(R.id.tvClose)
        val btnInvite = findViewById<com.google.android.material.button.MaterialButton>(R.id.btnInvite)

        tvClose.setOnClickListener { finish() }

        btnInvite.setOnClickListener {
            // When no "user_id" is stored, the invite code becomes the literal text "unknown".
            val currentUserId = getSharedPreferences("VibeCatcherPrefs", MODE_PRIVATE).getString("user_id", "unknown")
            // Uses the "code" query parameter that MainActivity looks for on ACTION_VIEW launches.
            val inviteLink = "promptlens://invite?code=$currentUserId"
            
            val shareText = "Check out PromptLens! It instantly turns your basic ideas into massive, detailed AI prompts. Use my invite link to sign up: $inviteLink"

            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, shareText)
                type = "text/plain"
            }

            startActivity(Intent.createChooser(sendIntent, "Invite Friends to Unlock Pro"))
        }
    }
}
