package dev.belvovik.mobile.notifications

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import dev.belvovik.mobile.data.TokenStore
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.elevation.toElevationRequests

import java.util.concurrent.TimeUnit

/**
 * Every 15 minutes (the shortest period WorkManager allows), lists the pending
 * elevation requests and notifies the ones not notified before.
 */
class ElevationPollWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Signed out: nothing to poll. Sign-out cancels this work anyway.
        val credentials = TokenStore(applicationContext).load() ?: return Result.success()
        val pending = try {
            ApiClient(credentials.serverUrl, credentials.token)
                .listElevationRequests(status = "pending")
                .toElevationRequests()
        } catch (e: Exception) {
            return Result.retry()
        }
        val seen = SeenRequests(applicationContext)
        ElevationNotifications.ensureChannel(applicationContext)
        pending
            .filter { seen.markIfNew(it.id) }
            .forEach { ElevationNotifications.notify(applicationContext, it) }
        seen.prune(pending.map { it.id }.toSet())
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "elevation_poll"

        fun schedule(context: Context) = schedulePeriodic<ElevationPollWorker>(context, WORK_NAME, 15, TimeUnit.MINUTES)

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
