/*
 * Shows how many referrals the user has and lets them share or copy an invite link built from the
 * stored user id. The link is built once in onCreate from the "user_id" preference and reused by
 * both buttons. The count arrives later through fetchUserProfile, and that callback is moved onto
 * the UI thread; only its success flag and fourth value are used. A touch listener on the content
 * root drives the background glow, as on the other screens.
 */
package com.example.vibecatcher

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

class AffiliateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_affiliate)

        val topAppBar = findViewById<MaterialToolbar>(R.id.topAppBar)
        setSupportActionBar(topAppBar)
        topAppBar.setNavigationOnClickListener { finish() }

        val tvReferralCount = findViewById<TextView>(R.id.tvReferralCount)
        val btnShareLink = findViewById<MaterialButton>(R.id.btnShareLink)
        val btnCopyLink = findViewById<MaterialButton>(R.id.btnCopyLink)
        val bgGlow = findViewById<GeminiHomeBackgroundView>(R.id.bgGlow)

        // Touch interaction for aura effect
        findViewById<View>(android.R.id.content).setOnTouchListener { _, event ->
            bgGlow.updateTouch(event.x, event.y)
            // Ending the gesture parks the glow point far off screen so the aura fades from the
            // last touch.
            if (event.action == android.view.MotionEvent.ACTION_UP || event.action == android.view.MotionEvent.ACTION_CANCEL) {
                bgGlow.updateTouch(-1000f, -1000f)
            }
            true // Children still get touches first
        }

        val prefs = getSharedPreferences("VibeCatcherPrefs", MODE_PRIVATE)
        // The default applies when the key is missing, for example after logout cleared the file;
        // the link then carries "unknown" as its code.
        val userId = prefs.getString("user_id", "unknown")
        val affiliateLink = "https://promptlens-invite.example/prompt-lens?code=$userId"

        // Fetch real referrals
        SupabaseManager.fetchUserProfile(this) { success, _, _, referralsCount ->
            runOnUiThread {
                if (success) {
                    tvReferralCount.text = referralsCount.toString()
                } else {
                    // A "?" marks a failed fetch; until the callback runs, the label keeps its
                    // layout text.
                    tvReferralCount.text = "?"
                }
            }
        }

        btnShareLink.setOnClickListener {
            val shareText = "I'm inviting you to try PromptLens! Capture vibes everywhere.\n\nUse my invite link to join: $affiliateLink"
            // ACTION_SEND with text/plain matches any app that accepts plain text, and the chooser
            // shows the picker even when a default app is set.
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareText)
            }
            startActivity(Intent.createChooser(shareIntent, "Share your invite link"))
        }

        btnCopyLink.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Only the bare link is copied, not the longer share message; the first argument is
            // the clip's label.
            val clip = ClipData.newPlainText("PromptLensInvite", affiliateLink)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Invite link copied!", Toast.LENGTH_SHORT).show()
        }
    }
}
