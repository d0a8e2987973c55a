package dev.belvovik.mobile.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import dev.belvovik.mobile.notifications.MobileAppUpdateNotifications

/**
 * Posts the self-update completion notice once this app's own package has been replaced.
 *
 * The updater marks the pending version with [markPending] before it installs; on
 * `MY_PACKAGE_REPLACED` this receiver consumes that mark and notifies.
 */
class SelfUpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        val prefs = prefs(context)
        // Without a mark from [markPending], a package replacement posts nothing.
        val version = prefs.getString(KEY_PENDING_VERSION, null) ?: return
        // Removed before notifying, so a later replacement does not repeat this version's notice.
        prefs.edit().remove(KEY_PENDING_VERSION).apply()

        // Make sure the channel exists before posting.
        MobileAppUpdateNotifications.ensureChannel(context)
        MobileAppUpdateNotifications.notifySelfUpdated(context, version)
    }

    companion object {
        private const val KEY_PENDING_VERSION = "pending_version"

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences("self_update", Context.MODE_PRIVATE)

        /** Uses `commit`, not `apply`, so the write happens synchronously. */
        fun markPending(context: Context, versionName: String) {
            // Replacing the package ends this process, so an asynchronous write could be lost
            // before the replacement broadcast reads it.
            prefs(context).edit().putString(KEY_PENDING_VERSION, versionName).commit()
        }
    }
}
