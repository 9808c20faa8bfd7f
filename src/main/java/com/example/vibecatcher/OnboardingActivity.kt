/*
 * Shows the first-launch screen and plays the same spinning, pulsing star animation as the home
 * screen. The Next button marks onboarding as done in "VibeCatcherPrefs" and opens MainActivity.
 * On the next start, MainActivity's first-launch check then passes.
 */
package com.example.vibecatcher

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class OnboardingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        val btnNext = findViewById<Button>(R.id.btnNext)
        btnNext.setOnClickListener {
            // Same file and key that MainActivity reads at startup; writing false stops the
            // redirect back here.
            val prefs = getSharedPreferences("VibeCatcherPrefs", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("FIRST_LAUNCH", false).apply()

            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes onboarding from the back stack, so Back from the home screen does
            // not return to it.
            finish()
        }

        val ivSmallGeminiStar = findViewById<GeminiStarView>(R.id.ivSmallGeminiStar)
        
        val rotation = ObjectAnimator.ofFloat(ivSmallGeminiStar, "rotation", 0f, 360f).apply {
            duration = 10000
            repeatCount = ObjectAnimator.INFINITE
        }
        val scaleX = ObjectAnimator.ofFloat(ivSmallGeminiStar, "scaleX", 1f, 1.2f, 1f).apply {
            duration = 3000
            repeatCount = ObjectAnimator.INFINITE
        }
        val scaleY = ObjectAnimator.ofFloat(ivSmallGeminiStar, "scaleY", 1f, 1.2f, 1f).apply {
            duration = 3000
            repeatCount = ObjectAnimator.INFINITE
        }
        val alpha = ObjectAnimator.ofFloat(ivSmallGeminiStar, "alpha", 0.6f, 1f, 0.6f).apply {
            duration = 3000
            repeatCount = ObjectAnimator.INFINITE
        }
        
        // Matches MainActivity's star animation: a 10 s turn plus 3 s scale and alpha pulses, all
        // eased by the shared interpolator.
        val set = AnimatorSet().apply {
            playTogether(rotation, scaleX, scaleY, alpha)
            interpolator = AccelerateDecelerateInterpolator()
        }
        set.start()
    }
}
