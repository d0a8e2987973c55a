package dev.belvovik.mobile.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

import dev.belvovik.mobile.R
import dev.belvovik.mobile.ui.elevation.ServiceApprovalUi

/**
 * One notification per pending access approval from another service, tagged
 * with the approval ID. A tap opens the approvals screen on its service tab.
 */
object AccessApprovalNotifications {

    private const val CHANNEL_ID = "access_approvals"
    private const val NOTIFICATION_ID = 30

    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Access approvals",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "A service asks you to approve an access"
        }
        context.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(channel)
    }

    fun notify(context: Context, approval: ServiceApprovalUi) {
        val where = listOf(approval.clientName, approval.station)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Access approval: ${approval.service}")
            .setContentText(where.ifBlank { approval.reason })
            .setStyle(NotificationCompat.BigTextStyle().bigText(approval.reason))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(context, NOTIFICATION_ID, "open_service_approvals"))
            .build()
        context.getSystemService(NotificationManager::class.java)
            ?.notify(approval.id, NOTIFICATION_ID, notification)
    }

    fun cancel(context: Context, id: String) {
        context.getSystemService(NotificationManager::class.java)
            ?.cancel(id, NOTIFICATION_ID)
    }

    /** The approval IDs whose notifications are still showing. */
    fun activeIds(context: Context): Iterable<String> =
        context.getSystemService(NotificationManager::class.java)
            ?.activeNotifications
            ?.filter { it.id == NOTIFICATION_ID }
            ?.mapNotNull { it.tag }
            .orEmpty()
}
