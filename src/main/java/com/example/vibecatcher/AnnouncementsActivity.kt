/*
 * Shows the latest announcement from SupabaseManager.fetchLatestAnnouncement. When the fetch
 * reports failure, it shows fixed "all caught up" text instead. The callback is moved onto the UI
 * thread before it sets the title and body, and a touch listener on the content root drives the
 * background glow.
 */
package com.example.vibecatcher

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar

class AnnouncementsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announcements)

        val topAppBar = findViewById<MaterialToolbar>(R.id.topAppBar)
        setSupportActionBar(topAppBar)
        topAppBar.setNavigationOnClickListener { finish() }

        val tvAnnouncementTitle = findViewById<TextView>(R.id.tvAnnouncementTitle)
        val tvAnnouncementBody = findViewById<TextView>(R.id.tvAnnouncementBody)
        val bgGlow = findViewById<GeminiHomeBackgroundView>(R.id.bgGlow)

        // Touch interaction for aura effect
        findViewById<View>(android.R.id.content).setOnTouchListener { _, event ->
            bgGlow.updateTouch(event.x, event.y)
            // Ending the gesture parks the glow point far off screen.
            if (event.action == android.view.MotionEvent.ACTION_UP || event.action == android.view.MotionEvent.ACTION_CANCEL) {
                bgGlow.updateTouch(-1000f, -1000f)
            }
            true // Children still get touches first
        }

        SupabaseManager.fetchLatestAnnouncement { success, title, body ->
            runOnUiThread {
                if (success) {
                    tvAnnouncementTitle.text = title
                    tvAnnouncementBody.text = body
                } else {
                    // An unsuccessful result is shown as an empty feed rather than as an error, so
                    // a failed fetch looks the same as having no news.
                    tvAnnouncementTitle.text = "All Caught Up!"
                    tvAnnouncementBody.text = "There are no new announcements right now. Keep catching those vibes!"
                }
            }
        }
    }
}
