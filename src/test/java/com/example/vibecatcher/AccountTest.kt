/*
 * Robolectric tests that drive the account screens against the backend at
 * SupabaseManager.supabaseUrl. They cover the register form checks, the sign-in gate on
 * MainActivity, announcements online and offline, the tier badge with password reset and logout,
 * and the referral screen. Backend callbacks arrive on OkHttp threads, so each test polls with
 * waitFor until a screen or the latest toast reaches the expected state. The pro test account is
 * expected to be Pro with 5 referrals, and sign-ups use System.nanoTime so each run registers a
 * fresh address.
 */
package com.example.vibecatcher

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Sets the text of each EditText named by id, in order.
     */
    private fun android.app.Activity.type(vararg fields: Pair<Int, String>) =
        fields.forEach { (id, value) -> findViewById<EditText>(id).setText(value) }

    @Test
    fun signUpChecksTheFormThenCreatesTheAccount() {
        val register = start<RegisterActivity>()
        val glow = register.findViewById<GeminiHomeBackgroundView>(R.id.bgRegisterGlow)
        // Actions 0, 2 and 1 are MotionEvent's DOWN, MOVE and UP, with x used for both
        // coordinates; the glow follows x until the lift moves it back to -1000.
        for ((action, x) in listOf(0 to 5f, 2 to 50f, 1 to 50f)) { // drag on empty space, then lift
            register.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, x, 0))
            assertEquals(if (action == 1) -1000f else x, glow.touchX)
        }
        val email = "new${System.nanoTime()}@promptlens.test"
        // The mismatch is reported at once, without waiting for the backend.
        register.type(R.id.etEmail to email, R.id.etPassword to "secret1", R.id.etConfirmPassword to "secret2")
        register.click(R.id.btnRegister)
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast())

        register.type(R.id.etConfirmPassword to "secret1")
        register.click(R.id.btnRegister)
        // A successful sign-up finishes the register screen, and only then is its toast checked.
        waitFor { register.isFinishing }
        assertEquals("Account created! Please sign in.", ShadowToast.getTextOfLatestToast())
        signIn(email, "secret1")
    }

    @Test
    fun signInGatesHomeAndRefusesAWrongPassword() {
        // With FIRST_LAUNCH false and no token, MainActivity is expected to hand over to
        // LoginActivity.
        prefs().edit().putBoolean("FIRST_LAUNCH", false).apply()
        assertEquals(LoginActivity::class.java.name, start<MainActivity>().startedScreen())

        val email = signIn()
        // An empty token signs out, since isAuthenticated treats it as missing.
        SecureStorage.saveToken(context, "")
        val login = start<LoginActivity>()
        login.click(R.id.tvSignUp)
        assertEquals(RegisterActivity::class.java.name, login.startedScreen())

        login.type(R.id.etEmail to email, R.id.etPassword to "wrong-password")
        login.click(R.id.btnLogin)
        // The server's error text reaches the toast through errorMessage.
        waitFor { ShadowToast.getTextOfLatestToast() == "Invalid login credentials" }
        login.type(R.id.etPassword to "secret1")
        login.click(R.id.btnLogin)
        waitFor { login.isFinishing }
        assertEquals(MainActivity::class.java.name, login.startedScreen())
        assertFalse(start<MainActivity>().isFinishing)
    }

    @Test
    fun announcementsShowTheNewestOrAllCaughtUp() {
        val screen = start<AnnouncementsActivity>()
        waitFor { screen.text(R.id.tvAnnouncementTitle) == "History is here" }
        assertEquals("Every prompt you generate is now saved in History.", screen.text(R.id.tvAnnouncementBody))

        val backend = SupabaseManager.supabaseUrl
        // A closed port makes the request fail, so the screen falls back to All Caught Up!;
        // finally restores the shared URL for later tests.
        SupabaseManager.supabaseUrl = "http://127.0.0.1:9" // nothing listens there
        try {
            val offline = start<AnnouncementsActivity>()
            waitFor { offline.text(R.id.tvAnnouncementTitle) == "All Caught Up!" }
        } finally {
            SupabaseManager.supabaseUrl = backend
        }
    }

    @Test
    fun accountSettingsShowsTheTierResetsAndLogsOut() {
        val email = signIn()
        val free = start<AccountSettingsActivity>()
        // A freshly registered account shows the free tier.
        waitFor { free.text(R.id.tvProBadge) == "FREE TIER" && free.text(R.id.tvUserEmail) == email }

        signIn("pro@promptlens.test", "propass1")
        val account = start<AccountSettingsActivity>()
        waitFor { account.text(R.id.tvProBadge) == "PRO TIER" }
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.viewProRing).visibility)
        account.click(R.id.btnChangePassword)
        waitFor { ShadowToast.getTextOfLatestToast() == "Password reset email sent to pro@promptlens.test" }

        account.click(R.id.btnLogout)
        // Logout must empty the prefs, drop the token and open LoginActivity with CLEAR_TASK, so
        // no earlier screen stays reachable.
        assertTrue(prefs().all.isEmpty())
        assertFalse(SupabaseManager.isAuthenticated(context))
        val login = shadowOf(account).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun affiliateShowsReferralsSharesAndCopies() {
        val signedOut = start<AffiliateActivity>()
        // Before any sign-in in this test, the count shows the ? placeholder.
        waitFor { signedOut.text(R.id.tvReferralCount) == "?" }

        signIn("pro@promptlens.test", "propass1")
        val affiliate = start<AffiliateActivity>()
        waitFor { affiliate.text(R.id.tvReferralCount) == "5" }
        // The invite link embeds the user_id saved at sign-in; the shared text must end with it
        // and the clipboard must equal it.
        val link = "https://promptlens-invite.example/prompt-lens?code=${prefs().getString("user_id", null)}"
        affiliate.click(R.id.btnShareLink)
        assertTrue(shadowOf(affiliate).nextStartedActivity.sharedText().endsWith(link))
        affiliate.click(R.id.btnCopyLink)
        assertEquals(link, clipboardText())
    }
}
