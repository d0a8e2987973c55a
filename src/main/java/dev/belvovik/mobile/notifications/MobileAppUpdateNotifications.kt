package dev.belvovik.mobile.notifications

import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

import dev.belvovik.mobile.R

/**
 * App updates: a newer version of an installed app in the gallery (one
 * notification per package, tagged with its name), and this app's own update
 * having been installed. A tap opens the gallery.
 */
object MobileAppUpdateNotifications {

    private const val CHANNEL_ID = "mobile_app_updates"
    private const val UPDATE_ID = 40
    private const val SELF_UPDATED_ID = 41

    fun ensureChannel(context: Context) = createChannel(
        context,
        CHANNEL_ID,
        "App updates",
        NotificationManager.IMPORTANCE_DEFAULT,
        "A newer version of an installed app is in the gallery",
    )

    fun notifyUpdateAvailable(context: Context, packageName: String, label: String, versionName: String) {
        post(context, packageName, UPDATE_ID, "$label $versionName is available", "Open the gallery to update")
    }

    fun notifySelfUpdated(context: Context, versionName: String) {
        post(context, null, SELF_UPDATED_ID, "Belvovik updated to $versionName", "The new version is installed")
    }

    private fun post(context: Context, tag: String?, id: Int, title: String, text: String) {
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(context, UPDATE_ID, "open_gallery"))
            .build()
        context.getSystemService(NotificationManager::class.java)?.notify(tag, id, notification)
    }
}
