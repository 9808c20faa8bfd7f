/*
 * Runs the version check from any activity. The network answer arrives on an OkHttp thread, so the
 * comparison and the dialog are moved onto the activity's UI thread.
 */
package com.example.vibecatcher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog

/** Shows dialog_update when the backend lists a newer versionCode than the installed one. */
object UpdateChecker {
    fun checkForUpdates(activity: Activity) {
        // A failed check returns without showing anything.
        SupabaseManager.fetchLatestVersion { success, versionCode, updateUrl ->
            if (!success) return@fetchLatestVersion
            activity.runOnUiThread {
                val installed = activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode
                // An equal or older backend version shows nothing, and neither does an activity
                // that is already finishing.
                if (versionCode <= installed || activity.isFinishing) return@runOnUiThread

                val dialogView = activity.layoutInflater.inflate(R.layout.dialog_update, null)
                val dialog = AlertDialog.Builder(activity).setView(dialogView).create()
                dialogView.findViewById<View>(R.id.btnUpdateNow).setOnClickListener {
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)))
                    } catch (e: Exception) {
                        // No app can open the link: the dialog just closes.
                    }
                    // The dialog closes whether or not the link opened.
                    dialog.dismiss()
                }
                dialogView.findViewById<View>(R.id.btnLater).setOnClickListener { dialog.dismiss() }
                dialog.show()
            }
        }
    }
}
