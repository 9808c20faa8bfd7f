/*
 * Runs the home screen and starts the capture flow. onCreate first sends the user to onboarding or
 * login and finishes if either check fails. Only then does it build the layout, wire the menu, the
 * background glow and the animated star. Tapping Activate goes through a one-time Instagram
 * dialog, then proceedToActivation, which checks the tier, then overlay permission, then
 * screen-capture consent. It ends by starting FloatingService with the capture result. The two
 * result launchers are fields because registerForActivityResult must be called before the activity
 * is started.
 */
package com.example.vibecatcher

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.card.MaterialCardView

class MainActivity : AppCompatActivity() {

    /**
     * Assigned only after both launch checks in onCreate pass; the menu listeners read it, so none
     * of them can run before it is set.
     */
    private lateinit var dropdownMenu: MaterialCardView

    /**
     * The settings screen gives no useful result code, so the callback ignores it and checks the
     * permission again directly before moving on to the capture request.
     */
    private val overlayPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (Settings.canDrawOverlays(this)) {
            startScreenCaptureRequest()
        } else {
            Toast.makeText(this, "Overlay permission is required", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The service is started only when consent was granted and the consent intent is present. The
     * result code and that intent go in as the "RESULT_CODE" and "DATA_INTENT" extras.
     */
    private val screenCaptureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val serviceIntent = Intent(this, FloatingService::class.java).apply {
                putExtra("RESULT_CODE", result.resultCode)
                putExtra("DATA_INTENT", result.data)
            }
            // From API 26 a background-started service must come in through startForegroundService
            // and then call startForeground soon after, or the system stops it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        } else {
            Toast.makeText(this, "Screen capture permission is required", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called from two places: directly by proceedToActivation when overlay permission is already
     * held, and from the overlay launcher after permission is granted in settings.
     */
    private fun startScreenCaptureRequest() {
        val projectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        screenCaptureLauncher.launch(projectionManager.createScreenCaptureIntent())
    }


    /**
     * The order matters: onboarding, then auth, then layout. Each failed check finishes the
     * activity before setContentView, so no view lookups run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. Onboarding Check (Must pass first)
        val prefs = getSharedPreferences("VibeCatcherPrefs", Context.MODE_PRIVATE)
        // Defaults to true, so a fresh install with no stored key goes to onboarding until
        // OnboardingActivity writes false.
        val isFirstLaunch = prefs.getBoolean("FIRST_LAUNCH", true)
        if (isFirstLaunch) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }

        // 2. Auth Check (Must pass next)
        if (!SupabaseManager.isAuthenticated(this)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // Reached only when onboarding is done and SupabaseManager reports an authenticated user.
        setContentView(R.layout.activity_main)

        dropdownMenu = findViewById(R.id.dropdownMenu)
        val btnMenu = findViewById<ImageButton>(R.id.btnMenu)
        val btnMenuSettings = findViewById<Button>(R.id.btnMenuSettings)
        val btnMenuHistory = findViewById<Button>(R.id.btnMenuHistory)
        val btnActivate = findViewById<MaterialCardView>(R.id.btnActivate)
        val ivGeminiStar = findViewById<GeminiStarView>(R.id.ivGeminiStar)
        val bgGlow = findViewById<GeminiHomeBackgroundView>(R.id.bgGlow)
        val ivNotifications = findViewById<android.widget.ImageView>(R.id.ivNotifications)

        // Handle Deep Links (e.g., ?code=...)
        val action: String? = intent?.action
        val data: Uri? = intent?.data
        // Only an ACTION_VIEW launch with data is checked. The "code" query parameter just decides
        // whether the welcome toast shows; its value is not used further here.
        if (Intent.ACTION_VIEW == action && data != null) {
            val referralCode = data.getQueryParameter("code")
            if (referralCode != null) {
                Toast.makeText(this, "Welcome! You were invited by a friend.", Toast.LENGTH_LONG).show()
            }
        }

        ivNotifications.setOnClickListener { v ->
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
            startActivity(Intent(this, AnnouncementsActivity::class.java))
        }

        // Gemini Background Glow tracking logic
        // Children get the touch first; the rest is consumed here, so moves and release arrive too.
        // On release or cancel the glow point moves far outside the view.
        findViewById<View>(android.R.id.content).setOnTouchListener { _, event ->
            bgGlow.updateTouch(event.x, event.y)
            if (event.action == android.view.MotionEvent.ACTION_UP || event.action == android.view.MotionEvent.ACTION_CANCEL) {
                bgGlow.updateTouch(-1000f, -1000f) // Disable glow on release
            }
            true
        }

        // Check for Updates
        UpdateChecker.checkForUpdates(this)

        // Toggle Menu
        btnMenu.setOnClickListener { v ->
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
            // Showing sets alpha to 0 before making the menu visible, so it fades in from
            // transparent. Hiding sets GONE only after the 200 ms fade ends, so a tap during the
            // fade-out still sees VISIBLE and fades out again.
            if (dropdownMenu.visibility == View.GONE) {
                dropdownMenu.alpha = 0f
                dropdownMenu.visibility = View.VISIBLE
                dropdownMenu.animate().alpha(1f).setDuration(200).start()
            } else {
                dropdownMenu.animate().alpha(0f).setDuration(200).withEndAction {
                    dropdownMenu.visibility = View.GONE
                }.start()
            }
        }

        btnMenuSettings.setOnClickListener { v ->
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
            // The menu entries hide the menu at once, with no fade, before opening their screen.
            dropdownMenu.visibility = View.GONE
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        btnMenuHistory.setOnClickListener { v ->
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
            dropdownMenu.visibility = View.GONE
            startActivity(Intent(this, HistoryActivity::class.java))
        }

        val btnMenuAffiliate = findViewById<Button>(R.id.btnMenuAffiliate)
        btnMenuAffiliate.setOnClickListener { v ->
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
            dropdownMenu.visibility = View.GONE
            startActivity(Intent(this, AffiliateActivity::class.java))
        }

        // Activate -> Instagram Gate
        btnActivate.setOnClickListener { v ->
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
            // This flag lives in the "PromptLensPrefs" file, separate from the "VibeCatcherPrefs"
            // file that holds the onboarding flag.
            val mainPrefs = getSharedPreferences("PromptLensPrefs", Context.MODE_PRIVATE)
            val hasFollowedInsta = mainPrefs.getBoolean("has_followed_insta", false)
            
            if (!hasFollowedInsta) {
                // The dialog does not go on to activation; once the flag is set, the next Activate
                // tap reaches proceedToActivation.
                showInstaGateDialog(mainPrefs)
            } else {
                proceedToActivation()
            }
        }

        // Start spinning star animation
        startStarAnimation(ivGeminiStar)
    }
    
    /**
     * Checks run in order: generation allowance, then overlay permission, then screen-capture
     * consent. When the tier check fails, PremiumActivity opens and nothing else happens.
     */
    private fun proceedToActivation() {
        if (!TierManager.canGenerate(this)) {
            startActivity(Intent(this, PremiumActivity::class.java))
            return
        }

        // Check overlay permission
        if (!Settings.canDrawOverlays(this)) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
            // On this path no generation is counted here; the overlay callback goes straight to
            // startScreenCaptureRequest.
            overlayPermissionLauncher.launch(intent)
        } else {
            // The count goes up before the consent dialog appears, so a declined capture still
            // counts as a generation.
            TierManager.incrementGeneration(this)
            startScreenCaptureRequest()
        }
    }

    /**
     * Builds a custom dialog from dialog_insta_gate. Its follow button stores the flag before
     * trying to open the profile, so the gate stays passed even if opening fails.
     */
    private fun showInstaGateDialog(prefs: android.content.SharedPreferences) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_insta_gate, null)
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        
        // A transparent window background lets the shape drawn by the inflated layout show instead
        // of the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val btnFollow = dialogView.findViewById<View>(R.id.btnFollowInsta)
        btnFollow.setOnClickListener {
            // Save state
            prefs.edit().putBoolean("has_followed_insta", true).apply()
            
            // Open Instagram
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example_account/"))
            // startActivity throws when no app can handle the view intent; any exception here
            // becomes a toast instead of a crash.
            try {
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Could not open Instagram.", Toast.LENGTH_SHORT).show()
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Runs four infinite animators on the star at once. Rotation takes 10 s per turn; scale goes 1
     * → 1.2 → 1 and alpha 0.6 → 1 → 0.6, each over 3 s. The set's interpolator applies to every
     * child, so each turn also eases in and out instead of spinning at a constant speed.
     */
    private fun startStarAnimation(ivStar: GeminiStarView) {
        // Multi-layered animations
        
        // 1. Constant Spin
        val rotation = ObjectAnimator.ofFloat(ivStar, "rotation", 0f, 360f).apply {
            duration = 10000
            repeatCount = ObjectAnimator.INFINITE
        }

        // 2. Pulsing Glow Scale
        val scaleX = ObjectAnimator.ofFloat(ivStar, "scaleX", 1f, 1.2f, 1f).apply {
            duration = 3000
            repeatCount = ObjectAnimator.INFINITE
        }
        val scaleY = ObjectAnimator.ofFloat(ivStar, "scaleY", 1f, 1.2f, 1f).apply {
            duration = 3000
            repeatCount = ObjectAnimator.INFINITE
        }

        // 3. Breathing Alpha
        val alpha = ObjectAnimator.ofFloat(ivStar, "alpha", 0.6f, 1f, 0.6f).apply {
            duration = 3000
            repeatCount = ObjectAnimator.INFINITE
        }

        val set = AnimatorSet().apply {
            playTogether(rotation, scaleX, scaleY, alpha)
            interpolator = android.view.animation.AccelerateDecelerateInterpolator()
        }
        set.start()
    }
}
