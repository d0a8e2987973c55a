package dev.belvovik.mobile.notifications

import android.app.NotificationManager
import android.content.Context

import dev.belvovik.mobile.ui.elevation.ElevationRequestUi

/**
 * One notification per pending elevation request, tagged with the request ID
 * so a decision made anywhere in the app can take it down. A tap opens the
 * approvals screen.
 */
object ElevationNotifications {

    private const val CHANNEL_ID = "elevation_requests"
    private const val NOTIFICATION_ID = 20

    fun ensureChannel(context: Context) = createChannel(
        context,
        CHANNEL_ID,
        "Elevation requests",
        NotificationManager.IMPORTANCE_HIGH,
        "An agent asks for permission to run a privileged action",
    )

    fun notify(context: Context, request: ElevationRequestUi) = notifyRequest(
        context, CHANNEL_ID, request.id, NOTIFICATION_ID, "Approval needed: ${request.action}",
        listOf(request.projectName, request.workspaceTitle), request.reason, "open_approvals",
    )

    fun cancel(context: Context, requestId: String) {
        context.getSystemService(NotificationManager::class.java)
            ?.cancel(requestId, NOTIFICATION_ID)
    }
}
