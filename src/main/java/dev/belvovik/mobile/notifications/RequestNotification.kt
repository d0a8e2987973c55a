package dev.belvovik.mobile.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

import dev.belvovik.mobile.R

/** Creates the channel [id]; creating it again changes nothing the user has set. */
internal fun createChannel(context: Context, id: String, name: String, importance: Int, description: String) {
    val channel = NotificationChannel(id, name, importance).apply { this.description = description }
    context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
}

/**
 * A request waiting on the user, one per [tag]: where it comes from ([where], blanks dropped) as
 * its text, or its [reason] when that is empty, and the reason in full when expanded. A tap opens
 * the app with the boolean [extra].
 */
internal fun notifyRequest(
    context: Context,
    channelId: String,
    tag: String,
    id: Int,
    title: String,
    where: List<String>,
    reason: String,
    extra: String,
) {
    val text = where.filter { it.isNotBlank() }.joinToString(" · ")
    val notification = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(text.ifBlank { reason })
        .setStyle(NotificationCompat.BigTextStyle().bigText(reason))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_REMINDER)
        .setAutoCancel(true)
        .setContentIntent(openAppIntent(context, id, extra))
        .build()
    context.getSystemService(NotificationManager::class.java)?.notify(tag, id, notification)
}
