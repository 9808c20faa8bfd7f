/*
 * Covers three screens. HistoryActivity lists saved prompts, with copy, share and delete buttons
 * and an empty state. SettingsActivity is left through either account settings or the toolbar's
 * back arrow. MainActivity shows an update dialog only when the version check reports a version
 * newer than the installed version code.
 */
package com.example.vibecatcher

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @Test
    fun historyListsCopiesSharesAndDeletes() {
        // Entries are added in this order and shown newest first, so row 0 holds the second
        // prompt.
        PromptHistory.add(context, "first prompt")
        PromptHistory.add(context, "second prompt")
        val history = start<HistoryActivity>()
        val list = history.findViewById<RecyclerView>(R.id.recyclerViewHistory)
        // Rows are looked up by child position, which matches list position only while every row
        // is laid out.
        fun click(row: Int, id: Int) = list.getChildAt(row).findViewById<View>(id).performClick()
        assertEquals("second prompt", list.getChildAt(0).findViewById<android.widget.TextView>(R.id.tvPromptText).text)
        assertEquals(View.GONE, history.findViewById<View>(R.id.emptyStateView).visibility)

        click(1, R.id.btnCopyPrompt)
        assertEquals("first prompt", clipboardText())
        click(1, R.id.btnSharePrompt)
        // Sharing goes through a chooser intent, and sharedText unwraps the text from it.
        assertEquals("first prompt", shadowOf(history).nextStartedActivity.sharedText())

        click(0, R.id.btnDeletePrompt)
        // The stored list changes at once, but the RecyclerView removes its row later, so the next
        // click waits until one row remains.
        assertEquals(listOf("first prompt"), PromptHistory.load(context))
        waitFor { list.childCount == 1 }
        click(0, R.id.btnDeletePrompt)
        // Deleting the last entry shows the empty state.
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.emptyStateView).visibility)
        assertTrue(PromptHistory.load(context).isEmpty())
    }

    @Test
    fun settingsGoesBackOrToAccountSettings() {
        val settings = start<SettingsActivity>()
        settings.click(R.id.btnAccountSettings)
        assertEquals(AccountSettingsActivity::class.java.name, settings.startedScreen())
        val toolbar = settings.findViewById<Toolbar>(R.id.toolbarSettings)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun updateDialogShowsOnlyForANewerVersion() {
        signIn()
        start<MainActivity>()
        // The fixed sleep gives the background check time to answer. Idling then delivers the
        // posted result, and no dialog appears while the installed version is current.
        Thread.sleep(1000) // the version check's answer
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())

        // A version code of 0 makes any reported version newer, so this launch shows the dialog.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 0
        val main = start<MainActivity>()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnUpdateNow).performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://promptlens.example/download", open.dataString)
    }
}
