package dev.belvovik.mobile.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

import dev.belvovik.mobile.R
import dev.belvovik.mobile.ui.elevation.ElevationRequestUi

/**
 * One notification per pending elevation request, tagged with the request ID
 * so a decision made anywhere in the app can take it down. A tap opens the
 * approvals screen.
 */
object ElevationNotifications {

    private const val CHANNEL_ID = "elevation_requests"
    private const val NOTIFICATION_ID = 20

    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Elevation requests",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "An agent asks for permission to run a privileged action"
        }
        context.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(channel)
    }

    fun notify(context: Context, request: ElevationRequestUi) {
        val where = listOf(request.projectName, request.workspaceTitle)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Approval needed: ${request.action}")
            .setContentText(where.ifBlank { request.reason })
            .setStyle(NotificationCompat.BigTextStyle().bigText(request.reason))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(context, NOTIFICATION_ID, "open_approvals"))
            .build()
        context.getSystemService(NotificationManager::class.java)
            ?.notify(request.id, NOTIFICATION_ID, notification)
    }

    fun cancel(context: Context, requestId: String) {
        context.getSystemService(NotificationManager::class.java)
            ?.cancel(requestId, NOTIFICATION_ID)
    }
}
