/*
 * Starts background work: schedules the elevation-poll and app-update workers, starts the live
 * connection service, and then requests notification permission on Android 13 and later.
 */
package dev.belvovik.mobile

import android.Manifest
import android.content.Context
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher

import dev.belvovik.mobile.notifications.ElevationPollWorker
import dev.belvovik.mobile.notifications.LiveConnectionService
import dev.belvovik.mobile.notifications.MobileAppUpdateWorker

internal class AppStartupWork(
    private val context: Context,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    suspend operator fun invoke() {
        ElevationPollWorker.schedule(context)
        MobileAppUpdateWorker.schedule(context)
        LiveConnectionService.start(context)
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu); on older
        // versions notifications need no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
