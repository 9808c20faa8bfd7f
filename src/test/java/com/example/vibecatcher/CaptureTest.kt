/*
 * Drives the screen-capture flow under Robolectric with native graphics. One test presses
 * MainActivity's activate button through each obstacle in turn: the follow gate, the overlay
 * permission, a refused and then an accepted capture consent, and the daily limit. The other
 * starts FloatingService directly with a fabricated consent result and feeds one drawn frame into
 * its capture surface. It then follows a tap on the floating icon through prompt generation,
 * history saving, copying and closing, and ends with a drag onto the bin that stops the service.
 */
package com.example.vibecatcher

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest {
    /** What the system's consent screen hands back: a projection token, played by a null proxy. */
    private fun consentData(): Intent {
        // createNullProxy gives an IMediaProjection whose methods do nothing and return default
        // values.
        val projection = ReflectionHelpers.createNullProxy(IMediaProjection::class.java)
        // Overriding queryLocalInterface makes an AIDL asInterface lookup on this binder return
        // the proxy in-process instead of wrapping the binder in a remote-call proxy.
        val token = object : Binder() {
            override fun queryLocalInterface(descriptor: String) = projection
        }
        // The consent result carries the projection binder under this extra key, so code that
        // reads a real consent result finds the token here.
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
    }

    @Test
    fun activateGoesThroughGateLimitAndPermissions() {
        // With onboarding marked done and a token stored, MainActivity opens on its home screen
        // instead of redirecting.
        prefs().edit().putBoolean("FIRST_LAUNCH", false).apply()
        SecureStorage.saveToken(context, "token")
        val main = start<MainActivity>()
        val shadow = shadowOf(main)
        main.click(R.id.btnActivate)
        // has_followed_insta is not yet set, so the first press shows the follow gate instead of
        // activating.
        val gate = ShadowDialog.getLatestDialog()
        gate.findViewById<View>(R.id.btnFollowInsta).performClick()
        assertTrue(prefs("PromptLensPrefs").getBoolean("has_followed_insta", false))
        assertFalse(gate.isShowing)
        // Takes the follow button's launch off the queue so that the later startedScreen check
        // reads the premium launch.
        shadow.nextStartedActivity // the Instagram page

        // While overlays are not allowed, activation asks for that permission before it asks for
        // capture consent.
        ShadowSettings.setCanDrawOverlays(false)
        main.click(R.id.btnActivate)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadow.nextStartedActivityForResult.intent.action)

        ShadowSettings.setCanDrawOverlays(true)
        main.click(R.id.btnActivate)
        // The queued for-result intent is now the capture consent request, and cancelling it
        // produces the toast.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Screen capture permission is required", ShadowToast.getTextOfLatestToast())

        main.click(R.id.btnActivate)
        val data = consentData()
        // A consent result with RESULT_OK makes the activity start FloatingService and pass the
        // code and the consent intent through as extras.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        val service = shadow.nextStartedService
        assertEquals(FloatingService::class.java.name, service.component!!.className)
        assertEquals(Activity.RESULT_OK, service.getIntExtra("RESULT_CODE", 0))
        assertEquals(data, service.getParcelableExtra("DATA_INTENT"))

        // After this increment a free user is over the limit, so activation opens PremiumActivity
        // instead. Setting is_pro then lets canGenerate pass whatever the count.
        TierManager.incrementGeneration(context) // the third of the day
        main.click(R.id.btnActivate)
        assertEquals(PremiumActivity::class.java.name, main.startedScreen())
        prefs().edit().putBoolean("is_pro", true).apply()
        assertTrue(TierManager.canGenerate(context))
    }

    @Test
    fun tapCapturesGeneratesShowsAndSaves() {
        val intent = Intent(context, FloatingService::class.java)
            .putExtra("RESULT_CODE", Activity.RESULT_OK).putExtra("DATA_INTENT", consentData())
        // startCommand delivers the consent extras to onStartCommand, which sets up capture and
        // adds the floating icon as the only window.
        val service = Robolectric.buildService(FloatingService::class.java, intent).create().startCommand(0, 1).get()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java))
        val icon = windows.views.single()

        // The device's screen: one frame drawn into the mirrored surface.
        val surface = service.imageReader!!.surface
        // Posting one magenta frame gives the image reader a picture to read. Idling the main
        // looper runs the callbacks queued for it before the tap.
        surface.lockCanvas(null).also { it.drawColor(Color.MAGENTA); surface.unlockCanvasAndPost(it) }
        shadowOf(Looper.getMainLooper()).idle()
        icon.performClick()
        // The result card is a second window, recognised by its copy button. It appears only after
        // generation answers off the main thread, so waitFor pumps the looper while it waits.
        waitFor { windows.views.any { it.findViewById<View>(R.id.btnCopy) != null } }
        val card = windows.views.last()
        val prompt = card.findViewById<TextView>(R.id.txtPromptResult).text.toString()
        assertTrue(prompt, prompt.startsWith("From a"))
        // The generated prompt is saved as the only history entry.
        assertEquals(listOf(prompt), PromptHistory.load(context))
        card.findViewById<View>(R.id.btnCopy).performClick()
        assertEquals(prompt, clipboardText())
        card.findViewById<View>(R.id.btnClose).performClick()
        // Closing removes the card window and leaves the icon in place.
        assertEquals(listOf(icon), windows.views)

        val metrics = context.resources.displayMetrics
        // Horizontal centre, 10 px above the bottom edge. For example, a 320×470 px screen gives
        // (160, 460).
        val overBin = floatArrayOf(metrics.widthPixels / 2f, metrics.heightPixels - 10f)
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, overBin[0], overBin[1], 0))
        assertEquals(2, windows.views.size) // the dustbin
        // Releasing over the bin makes the service stop itself.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, overBin[0], overBin[1], 0))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
