package dev.belvovik.mobile.notifications

import android.app.NotificationManager
import android.content.Context

import dev.belvovik.mobile.ui.elevation.ServiceApprovalUi

/**
 * One notification per pending access approval from another service, tagged
 * with the approval ID. A tap opens the approvals screen on its service tab.
 */
object AccessApprovalNotifications {

    private const val CHANNEL_ID = "access_approvals"
    private const val NOTIFICATION_ID = 30

    fun ensureChannel(context: Context) = createChannel(
        context,
        CHANNEL_ID,
        "Access approvals",
        NotificationManager.IMPORTANCE_HIGH,
        "A service asks you to approve an access",
    )

    fun notify(context: Context, approval: ServiceApprovalUi) = notifyRequest(
        context, CHANNEL_ID, approval.id, NOTIFICATION_ID, "Access approval: ${approval.service}",
        listOf(approval.clientName, approval.station), approval.reason, "open_service_approvals",
    )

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
