package dev.belvovik.mobile.notifications

import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.pm.PackageInfoCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import dev.belvovik.mobile.data.TokenStore
import dev.belvovik.mobile.network.ApiClient

import java.util.concurrent.TimeUnit

/**
 * A few times a day, lists the latest version of each app in the gallery and
 * notifies those newer than the version installed here, once per version.
 * Apps that aren't installed are left to the gallery.
 */
class MobileAppUpdateWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val credentials = TokenStore(applicationContext).load() ?: return Result.success()
        val apps = try {
            ApiClient(credentials.serverUrl, credentials.token).listMobileApps(latestOnly = true)
        } catch (e: Exception) {
            return Result.retry()
        }
        val seen = SeenVersions(applicationContext)
        MobileAppUpdateNotifications.ensureChannel(applicationContext)
        for (i in 0 until apps.length()) {
            val app = apps.getJSONObject(i)
            val packageName = app.getString("package_name")
            val versionCode = app.optLong("version_code", 0L)
            val installed = installedVersionCode(packageName) ?: continue
            if (installed < versionCode && seen.markIfNew(packageName, versionCode)) {
                MobileAppUpdateNotifications.notifyUpdateAvailable(
                    applicationContext,
                    packageName,
                    app.optString("label", packageName),
                    app.optString("version_name", ""),
                )
            }
        }
        return Result.success()
    }

    /** Null when the package isn't on the device. */
    private fun installedVersionCode(packageName: String): Long? = try {
        PackageInfoCompat.getLongVersionCode(
            applicationContext.packageManager.getPackageInfo(packageName, 0),
        )
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    companion object {
        private const val WORK_NAME = "mobile_app_update"

        fun schedule(context: Context) = schedulePeriodic<MobileAppUpdateWorker>(context, WORK_NAME, 6, TimeUnit.HOURS)

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
