package dev.belvovik.mobile.notifications

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the IDs of elevation requests already notified.
 */
class SeenRequests(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("elevation_seen", Context.MODE_PRIVATE)

    /** Mark [id] as seen. Returns true if it was NOT seen before (so caller should notify). */
    fun markIfNew(id: String): Boolean {
        val set = prefs.getStringSet(KEY, emptySet()) ?: emptySet()
        if (id in set) return false
        // `set + id` builds a new set, so the instance returned by getStringSet is never changed
        // in place.
        prefs.edit().putStringSet(KEY, set + id).apply()
        return true
    }

    /** Drop IDs that are no longer pending. */
    fun prune(stillPending: Set<String>) {
        val set = prefs.getStringSet(KEY, emptySet()) ?: emptySet()
        // Keeps only IDs that are still pending; an empty stillPending clears every stored ID.
        prefs.edit().putStringSet(KEY, set intersect stillPending).apply()
    }

    companion object {
        private const val KEY = "notified_ids"
    }
}
