/*
 * Runs the sign-up form. It checks the three fields locally before calling
 * SupabaseManager.signUpWithEmail. A progress bar shows while the request runs. On success the
 * activity finishes and returns to the screen that opened it. The background glow follows the
 * finger the same way as on the home screen.
 */
package com.example.vibecatcher

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText

class RegisterActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // Touches that no child view consumes drive the glow; on release or cancel it moves
        // off-screen to (-1000, -1000).
        val bgGlow = findViewById<GeminiHomeBackgroundView>(R.id.bgRegisterGlow)
        // The same glow tracking as in MainActivity. A touch that no child takes is consumed, and on
        // release the glow point moves far away.
        findViewById<View>(android.R.id.content).setOnTouchListener { _, event ->
            bgGlow.updateTouch(event.x, event.y)
            if (event.action == android.view.MotionEvent.ACTION_UP || event.action == android.view.MotionEvent.ACTION_CANCEL) {
                bgGlow.updateTouch(-1000f, -1000f)
            }
            true
        }

        val etEmail = findViewById<TextInputEditText>(R.id.etEmail)
        val etPassword = findViewById<TextInputEditText>(R.id.etPassword)
        val etConfirmPassword = findViewById<TextInputEditText>(R.id.etConfirmPassword)
        val btnRegister = findViewById<Button>(R.id.btnRegister)
        val tvBackToLogin = findViewById<TextView>(R.id.tvBackToLogin)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        btnRegister.setOnClickListener {
            // All three inputs are trimmed, so spaces alone count as empty, and edge spaces are
            // never part of the password sent.
            val email = etEmail.text.toString().trim()
            val password = etPassword.text.toString().trim()
            val confirmPassword = etConfirmPassword.text.toString().trim()

            // Checks run in order: empty, mismatch, then length. For example, "abc" typed twice
            // passes the match check but stops at the six-character minimum.
            if (email.isEmpty() || password.isEmpty() || confirmPassword.isEmpty()) {
                Toast.makeText(this, "Please fill out all fields", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (password != confirmPassword) {
                Toast.makeText(this, "Passwords do not match", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (password.length < 6) {
                Toast.makeText(this, "Password must be at least 6 characters", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            progressBar.visibility = View.VISIBLE

            // The callback touches views, so it is posted to the main thread with runOnUiThread.
            // On failure the form stays open with its inputs kept.
            SupabaseManager.signUpWithEmail(this, email, password) { success, msg ->
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    if (success) {
                        // Finishing pops this screen and shows the activity beneath it on the back
                        // stack.
                        finish() // Go back to login
                    }
                }
            }
        }

        // Back to login just finishes, just like a successful registration does.
        tvBackToLogin.setOnClickListener {
            finish()
        }
    }
}
