/*
 * Shows the settings screen, where the toolbar's navigation icon closes it and the account button
 * opens AccountSettingsActivity.
 */
package com.example.vibecatcher

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val toolbarSettings = findViewById<MaterialToolbar>(R.id.toolbarSettings)
        setSupportActionBar(toolbarSettings)
        // finish returns to whichever screen launched settings instead of navigating to a fixed
        // parent.
        toolbarSettings.setNavigationOnClickListener { finish() }

        findViewById<MaterialButton>(R.id.btnAccountSettings).setOnClickListener {
            startActivity(Intent(this, AccountSettingsActivity::class.java))
        }
    }
}
