/*
 * Checks MainActivity's home screen and its neighbours. First launch goes through onboarding and
 * back. The menu opens four screens, and the star and background glow respond. The premium screen
 * shares an invite link built from the stored user id, and an incoming invite link is greeted with
 * a toast.
 */
package com.example.vibecatcher

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Marks onboarding done and stores a token, so MainActivity stays on its home screen. The
     * intent is passed through unchanged.
     */
    private fun home(intent: Intent? = null): MainActivity {
        prefs().edit().putBoolean("FIRST_LAUNCH", false).apply()
        SecureStorage.saveToken(context, "token")
        return start(intent)
    }

    @Test
    fun firstLaunchGoesThroughOnboarding() {
        // FIRST_LAUNCH is unset here, so MainActivity sends the user to onboarding.
        val main = start<MainActivity>()
        assertEquals(OnboardingActivity::class.java.name, main.startedScreen())
        val onboarding = start<OnboardingActivity>()
        // One press of Next on this onboarding screen clears FIRST_LAUNCH and returns to
        // MainActivity.
        onboarding.click(R.id.btnNext)
        assertFalse(prefs().getBoolean("FIRST_LAUNCH", true))
        assertEquals(MainActivity::class.java.name, onboarding.startedScreen())
    }

    @Test
    fun menuOpensScreensAndTheStarAndGlowMove() {
        val main = home()
        val menu = main.findViewById<View>(R.id.dropdownMenu)
        main.click(R.id.btnMenu)
        assertEquals(View.VISIBLE, menu.visibility)
        // The second press hides the menu through an animation, and idling 300 ms lets it reach
        // GONE.
        main.click(R.id.btnMenu)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(View.GONE, menu.visibility)
        mapOf(R.id.btnMenuSettings to SettingsActivity::class, R.id.btnMenuHistory to HistoryActivity::class,
            R.id.btnMenuAffiliate to AffiliateActivity::class, R.id.ivNotifications to AnnouncementsActivity::class
        ).forEach { (id, screen) ->
            main.click(id)
            // startedScreen removes each launch from the queue, so every check sees only the
            // screen its own click opened.
            assertEquals(screen.java.name, main.startedScreen())
        }

        assertNotEquals(0f, main.findViewById<View>(R.id.ivGeminiStar).rotation)
        val glow = main.findViewById<GeminiHomeBackgroundView>(R.id.bgGlow)
        val content = main.findViewById<View>(android.R.id.content)
        // Touches on the content view reach the glow view, which follows a finger while it moves.
        // Lifting the finger resets it.
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40f, 50f, 0))
        assertEquals(40f to 50f, glow.touchX to glow.touchY)
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40f, 50f, 0))
        assertEquals(-1000f, glow.touchX)
    }

    @Test
    fun premiumSharesTheInviteLinkAndCloses() {
        // The invite link is built from user_id, so the shared text must contain the code u42.
        prefs().edit().putString("user_id", "u42").apply()
        val premium = start<PremiumActivity>()
        premium.click(R.id.btnInvite)
        assertTrue(shadowOf(premium).nextStartedActivity.sharedText().contains("promptlens://invite?code=u42"))
        premium.click(R.id.tvClose)
        assertTrue(premium.isFinishing)
    }

    @Test
    fun inviteLinkShowsTheWelcomeToast() {
        // An invite deep link with a code, arriving at start-up, produces the welcome toast.
        home(Intent(Intent.ACTION_VIEW, Uri.parse("promptlens://invite?code=abc")))
        assertEquals("Welcome! You were invited by a friend.", ShadowToast.getTextOfLatestToast())
    }
}
