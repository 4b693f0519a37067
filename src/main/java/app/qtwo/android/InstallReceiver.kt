/*
 * Turns PackageInstaller status broadcasts into a user confirmation screen or a failure report. A
 * successful install needs no action here.
 */
package app.qtwo.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

// Receives the package installer's status broadcast. When the installer needs
// the user to confirm, it carries the confirmation intent; relay it straight
// into an activity. Failures are logged and reported to UpdateState.
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to failure, so a malformed broadcast is reported rather
        // than ignored.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> Unit
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Without a confirmation intent there is nothing to launch, so the broadcast is
                // dropped silently.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // NEW_TASK is needed because a receiver's context is not an activity.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            else -> {
                Log.w("QtwoUpdater", "install failed ($status): ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
                // Falls back to a generic message when the installer supplies none.
                UpdateState.failed(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "install failed")
            }
        }
    }
}
