package dev.belvovik.mobile.notifications

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the `packageName@versionCode` pairs already announced, so the
 * same version isn't notified twice.
 */
class SeenVersions(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("mobile_app_update_seen", Context.MODE_PRIVATE)

    /** Mark [packageName]@[versionCode] as seen. Returns true if it was NOT seen before. */
    fun markIfNew(packageName: String, versionCode: Long): Boolean {
        // Combines both parts, e.g. "com.example@42", so a new versionCode for the same package
        // counts as unseen.
        val key = "$packageName@$versionCode"
        val set = prefs.getStringSet(KEY, emptySet()) ?: emptySet()
        if (key in set) return false
        // Stores a new set; this class never removes entries, so the set only grows.
        prefs.edit().putStringSet(KEY, set + key).apply()
        return true
    }

    companion object {
        private const val KEY = "notified_versions"
    }
}
