package dev.belvovik.mobile.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.IntentCompat

/**
 * Where PackageInstaller reports how a session went.
 *
 * Failures are reported as a fixed description per status code rather than the installer's raw
 * message. `STATUS_PENDING_USER_ACTION` is the one reply that is not terminal: the confirmation
 * intent it carries is handed on to [ApkInstaller].
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A result without an app id cannot be matched to a task, so it is dropped.
        val appId = intent.getStringExtra(EXTRA_APP_ID) ?: return
        // A missing status defaults to STATUS_FAILURE and so reaches the generic failure message.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> ApkInstaller.onInstalled(appId)

            // The confirmation intent is null if the extra is absent; it is passed on as is.
            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                ApkInstaller.onPendingUserAction(
                    context,
                    appId,
                    IntentCompat.getParcelableExtra(
                        intent,
                        Intent.EXTRA_INTENT,
                        Intent::class.java,
                    ),
                )

            // The user cancelled the system confirmation screen.
            PackageInstaller.STATUS_FAILURE_ABORTED -> ApkInstaller.onAborted(appId)

            else -> ApkInstaller.onFailed(appId, describeFailure(status))
        }
    }

    /**
     * Statuses not listed here, including plain STATUS_FAILURE, get the generic message.
     */
    private fun describeFailure(status: Int): String = when (status) {
        PackageInstaller.STATUS_FAILURE_BLOCKED -> "Install blocked by this device"
        PackageInstaller.STATUS_FAILURE_CONFLICT ->
            "Conflicts with the installed version (different signing key?) -- uninstall it first"

        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "Not compatible with this device"
        PackageInstaller.STATUS_FAILURE_INVALID -> "The downloaded APK is invalid"
        PackageInstaller.STATUS_FAILURE_STORAGE -> "Not enough storage to install"
        else -> "Install failed"
    }

    companion object {
        /**
         * Must be put on the session's status intent, or every result for that session is ignored.
         */
        const val EXTRA_APP_ID = "dev.belvovik.mobile.install.APP_ID"
    }
}
