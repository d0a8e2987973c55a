package dev.belvovik.mobile.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import dev.belvovik.mobile.MainActivity

/**
 * The tap of a notification: opens MainActivity with the boolean [extra] that
 * names the screen to show. [requestCode] keeps one PendingIntent per kind, so
 * UPDATE_CURRENT never swaps one kind's extra into another's.
 */
internal fun openAppIntent(context: Context, requestCode: Int, extra: String): PendingIntent {
    val intent = Intent(context, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        putExtra(extra, true)
    }
    return PendingIntent.getActivity(
        context, requestCode, intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
