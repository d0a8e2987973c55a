package dev.belvovik.mobile.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import dev.belvovik.mobile.R

/** Notices about the gallery's apps, this app's own update included. */
object MobileAppUpdateNotifications {
    private const val CHANNEL_ID = "mobile_app_updates"
    private const val SELF_UPDATED_ID = 30

    fun ensureChannel(context: Context) {
        // Creating a channel that already exists doesn't change the importance the user has set.
        val channel = NotificationChannel(CHANNEL_ID, "App updates", NotificationManager.IMPORTANCE_DEFAULT)
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /** Tells the user this app now runs [versionName]; a tap opens the app. */
    fun notifySelfUpdated(context: Context, versionName: String) {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val pending = launch?.let {
            PendingIntent.getActivity(context, SELF_UPDATED_ID, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Belvovik updated")
            .setContentText("Now running version $versionName")
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        context.getSystemService(NotificationManager::class.java)?.notify(SELF_UPDATED_ID, notification)
    }
}
