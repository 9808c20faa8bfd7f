/*
 * Signs a user in through SupabaseManager and opens MainActivity on success, or shows the server's
 * message on failure. Touches on the content root move the GeminiHomeBackgroundView glow to the
 * finger and hide it when the touch lifts or is cancelled. The sign-in callback arrives off the UI
 * thread, so its result is applied inside runOnUiThread.
 */
package com.example.vibecatcher

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val bgGlow = findViewById<GeminiHomeBackgroundView>(R.id.bgLoginGlow)
        // Returning true claims the gesture, so MOVE and UP events keep arriving after DOWN.
        findViewById<View>(android.R.id.content).setOnTouchListener { _, event ->
            bgGlow.updateTouch(event.x, event.y)
            if (event.action == android.view.MotionEvent.ACTION_UP || event.action == android.view.MotionEvent.ACTION_CANCEL) {
                // -1000 is outside the view, so its onDraw draws nothing.
                bgGlow.updateTouch(-1000f, -1000f)
            }
            true
        }

        val etEmail = findViewById<TextInputEditText>(R.id.etEmail)
        val etPassword = findViewById<TextInputEditText>(R.id.etPassword)
        val btnLogin = findViewById<Button>(R.id.btnLogin)
        val tvSignUp = findViewById<TextView>(R.id.tvSignUp)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        btnLogin.setOnClickListener {
            val email = etEmail.text.toString().trim()
            // Both fields are trimmed, so surrounding spaces are removed before sending.
            val password = etPassword.text.toString().trim()
            if (email.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Please enter your email and password", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The bar stays visible until the callback hides it on either outcome.
            progressBar.visibility = View.VISIBLE
            SupabaseManager.signInWithEmail(this, email, password) { success, msg ->
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    if (success) {
                        startActivity(Intent(this, MainActivity::class.java))
                        // Finishing keeps the login screen off the back stack once signed in.
                        finish()
                    } else {
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        tvSignUp.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }
}
