package dev.belvovik.mobile.install

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import dev.belvovik.mobile.network.ApiClient
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object ApkInstaller {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _tasks = MutableStateFlow<Map<String, InstallTask>>(emptyMap())

    /** Install tasks keyed by appId. */
    val tasks: StateFlow<Map<String, InstallTask>> = _tasks

    private val jobs = mutableMapOf<String, Job>()
    private val sessionIds = mutableMapOf<String, Int>()
    private val confirmIntents = mutableMapOf<String, Intent>()

    private var sessionCallbackRegistered = false

    /**
     * Downloads the APK into a PackageInstaller session and commits it. Progress flows through
     * [tasks]; a second call for an app whose task has not reached a terminal phase is ignored.
     */
    fun start(
        context: Context,
        apiClient: ApiClient,
        appId: String,
        packageName: String,
        label: String,
        versionName: String,
        sizeBytes: Long,
        downloadUrl: String,
        downloadHostnameUrl: String,
    ) {
        val app = context.applicationContext
        // A task in a terminal phase is replaced; any other existing task makes this call a no-op.
        if (tasks.value[appId].let { it != null && !it.phase.isTerminal }) return

        registerSessionCallback(app)
        // Drop leftover APK files from the cache.
        File(app.cacheDir, "apks").deleteRecursively()

        setTask(
            InstallTask(
                appId,
                packageName,
                label,
                versionName,
                InstallPhase.Downloading(0, sizeBytes.takeIf { it > 0 } ?: -1L, 0),
            ),
        )

        jobs[appId] = scope.launch {
            val packageInstaller = app.packageManager.packageInstaller
            // Stays -1 until a session exists; abandon skips negative ids, so an early failure has
            // nothing to abandon.
            var sessionId = -1
            try {
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(packageName)
                    if (sizeBytes > 0) setSize(sizeBytes)
                    // PackageInstaller requires a reason; ours is the user tapping Install.
                    setInstallReason(PackageManager.INSTALL_REASON_USER)
                    // On Android 12+ let the system skip the confirmation dialog where it allows.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                    }
                }
                // Set inside the IO block, so a cancel during the call still finds the session to abandon.
                withContext(Dispatchers.IO) { sessionId = packageInstaller.createSession(params) }
                // Lets cancel abandon the session and lets the session callbacks map a session id
                // back to its appId.
                sessionIds[appId] = sessionId

                val meter = ProgressMeter(sizeBytes)
                withContext(Dispatchers.IO) {
                    packageInstaller.openSession(sessionId).use { session ->
                        session.openWrite("base.apk", 0, -1).use { out ->
                            // Streams the download into the session's staging stream.
                            apiClient.downloadMobileApp(
                                downloadUrl,
                                downloadHostnameUrl,
                                out,
                                { read, total ->
                                    meter.onBytes(read, total)?.let { progress ->
                                        session.setStagingProgress(progress.fraction ?: 0f)
                                        updatePhase(appId, progress)
                                    }
                                },
                            )
                            // Flushes the staged bytes to storage before the stream closes and the
                            // session is committed.
                            session.fsync(out)
                        }
                    }
                }
                updatePhase(appId, InstallPhase.Installing)

                // Mark a pending self-update before the session is committed.
                if (packageName == app.packageName) {
                    // Committing an update to this app's own package can end this process, so the
                    // mark has to be written first.
                    SelfUpdateReceiver.markPending(app, versionName)
                }

                withContext(Dispatchers.IO) {
                    packageInstaller.openSession(sessionId).use { session ->
                        session.commit(resultIntent(app, appId, sessionId).intentSender)
                    }
                }
                // From here the outcome lands via the callbacks below.
            } catch (e: CancellationException) {
                // The coroutine is already cancelled here, so the abandon runs under
                // NonCancellable; rethrowing keeps the cancellation propagating instead of being
                // reported as a failure.
                withContext(NonCancellable) { abandon(packageInstaller, sessionId) }
                throw e
            } catch (e: Exception) {
                abandon(packageInstaller, sessionId)
                updatePhase(appId, InstallPhase.Failed(e.message ?: "Download failed"))
            } finally {
                // A newer start for the same appId may already have replaced this entry; removing
                // it only when it is still this coroutine's job keeps that newer job cancellable.
                if (jobs[appId] === coroutineContext[Job]) jobs.remove(appId)
            }
        }
    }

    /** Stops a download or aborts an awaiting install session. */
    fun cancel(context: Context, appId: String) {
        // A running job also abandons in its cancellation path; abandon swallows failures, so
        // abandoning twice is harmless.
        jobs.remove(appId)?.cancel()
        sessionIds[appId]?.let { sessionId ->
            abandon(context.applicationContext.packageManager.packageInstaller, sessionId)
        }
        clear(appId)
    }

    /** Removes a task that has reached a terminal phase. */
    fun dismiss(appId: String) {
        // Only tasks in a terminal phase can be dismissed; active ones go through cancel.
        tasks.value[appId]?.takeIf { it.phase.isTerminal }?.let { clear(appId) }
    }

    /** Re-launches the system confirm dialog for a task that needs user action. */
    fun reopenConfirmation(context: Context, appId: String): Boolean {
        val intent = confirmIntents[appId] ?: return false
        return launchConfirmation(context, intent)
    }

    // ---- Receiver-driven callbacks ----

    internal fun onPendingUserAction(context: Context, appId: String, confirmIntent: Intent?) {
        // Results for an appId with no task, such as after cancel, are dropped.
        if (!tasks.value.containsKey(appId)) return
        updatePhase(appId, InstallPhase.AwaitingConfirmation)
        confirmIntent?.let {
            // Kept so reopenConfirmation can show the dialog again.
            confirmIntents[appId] = it
            launchConfirmation(context, it)
        }
    }

    internal fun onInstalled(appId: String) {
        if (!tasks.value.containsKey(appId)) return
        // The session and confirm intent are dropped before Installed is set, so a later
        // onFinished for this session no longer maps to the appId.
        forget(appId)
        updatePhase(appId, InstallPhase.Installed)
        scope.launch {
            delay(SUCCESS_LINGER_MS)
            // Clears only if still Installed after the linger, so a task restarted for the same
            // app in the meantime survives.
            if (tasks.value[appId]?.phase == InstallPhase.Installed) clear(appId)
        }
    }

    internal fun onAborted(appId: String) {
        // An aborted install removes the task without reporting a failure.
        if (tasks.value.containsKey(appId)) clear(appId)
    }

    internal fun onFailed(appId: String, message: String) {
        if (!tasks.value.containsKey(appId)) return
        forget(appId)
        updatePhase(appId, InstallPhase.Failed(message))
    }

    // ---- Session callback ----

    private fun registerSessionCallback(app: Context) {
        // Registered once per process. The main-looper handler keeps the callbacks on the same
        // thread as the scope, which the plain maps above rely on.
        if (sessionCallbackRegistered) return
        sessionCallbackRegistered = true
        app.packageManager.packageInstaller.registerSessionCallback(
            object : PackageInstaller.SessionCallback() {
                override fun onCreated(sessionId: Int) {}
                override fun onBadgingChanged(sessionId: Int) {}
                override fun onActiveChanged(sessionId: Int, active: Boolean) {}

                override fun onProgressChanged(sessionId: Int, progress: Float) {
                    val appId = appIdForSession(sessionId) ?: return
                    // Progress past 0.8 after confirmation means the system is installing.
                    if (tasks.value[appId]?.phase == InstallPhase.AwaitingConfirmation && progress > 0.8f) {
                        updatePhase(appId, InstallPhase.Installing)
                    }
                }

                override fun onFinished(sessionId: Int, success: Boolean) {
                    val appId = appIdForSession(sessionId) ?: return
                    if (success) {
                        // Only if the task has not already reached a terminal phase.
                        if (tasks.value[appId]?.phase?.isTerminal == false) onInstalled(appId)
                        return
                    }
                    // Brief grace so a result from the receiver can land first.
                    scope.launch {
                        delay(RESULT_GRACE_MS)
                        if (tasks.value[appId]?.phase?.isTerminal == false) {
                            onFailed(appId, "Install didn't complete")
                        }
                    }
                }
            },
            Handler(Looper.getMainLooper()),
        )
    }

    private fun resultIntent(context: Context, appId: String, sessionId: Int): PendingIntent {
        val intent = Intent(context, InstallResultReceiver::class.java)
            .putExtra("dev.belvovik.mobile.install.APP_ID", appId)
        val flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The system must be allowed to add the status extras (confirm intent included).
            PendingIntent.FLAG_MUTABLE
        } else {
            0
        }) or PendingIntent.FLAG_UPDATE_CURRENT
        // The session id is the request code, so each session gets its own PendingIntent; with
        // FLAG_UPDATE_CURRENT a shared code would overwrite another app's APP_ID extra.
        return PendingIntent.getBroadcast(context, sessionId, intent, flags)
    }

    /** Launches the captured confirmation activity; false if nothing could start it. */
    private fun launchConfirmation(context: Context, intent: Intent): Boolean = try {
        // A copy gets NEW_TASK, so the stored intent stays unchanged; the flag lets the activity
        // start from the application context.
        context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        false
    }

    /** Abandons [sessionId], ignoring negative ids and any failure to abandon. */
    private fun abandon(packageInstaller: PackageInstaller, sessionId: Int) {
        if (sessionId < 0) return
        @Suppress("TooGenericExceptionCaught")
        try {
            packageInstaller.abandonSession(sessionId)
        } catch (e: Exception) {
        }
    }

    private fun appIdForSession(sessionId: Int): String? {
        for ((appId, id) in sessionIds) if (id == sessionId) return appId
        return null
    }

    private fun forget(appId: String) {
        sessionIds.remove(appId)
        confirmIntents.remove(appId)
    }

    private fun clear(appId: String) {
        forget(appId)
        _tasks.update { it - appId }
    }

    private fun setTask(task: InstallTask) {
        _tasks.update { it + (task.appId to task) }
    }

    private fun updatePhase(appId: String, phase: InstallPhase) {
        // A no-op when the task is gone, so late progress or results after cancel or dismiss never
        // bring a task back.
        _tasks.update { map -> map[appId]?.let { map + (appId to it.copy(phase = phase)) } ?: map }
    }

    /**
     * Turns raw byte callbacks into an evenly paced [InstallPhase.Downloading] stream: at most
     * one emit per [PROGRESS_INTERVAL_MS] (plus the final 100%), with an exponential moving
     * average for the byte rate.
     */
    private class ProgressMeter(private val fallbackTotal: Long) {
        private var lastEmitAt = 0L
        private var lastBytes = 0L
        private var bytesPerSecond = 0.0

        fun onBytes(read: Long, reportedTotal: Long): InstallPhase.Downloading? {
            val total = when {
                reportedTotal > 0 -> reportedTotal
                fallbackTotal > 0 -> fallbackTotal
                else -> -1L
            }
            val now = SystemClock.elapsedRealtime()
            // The first callback sets the baseline and emits at once with a rate of 0.
            if (lastEmitAt == 0L) {
                lastEmitAt = now
                lastBytes = read
                return InstallPhase.Downloading(read, total, 0)
            }
            val elapsed = now - lastEmitAt
            // Reaching the total bypasses the throttle, so 100% is always emitted.
            val atEnd = total > 0 && read >= total
            if (elapsed < PROGRESS_INTERVAL_MS && !atEnd) return null
            // Guards against dividing by zero when the final callback lands in the same
            // millisecond.
            if (elapsed > 0) {
                // For example, 300,000 bytes in 120 ms gives 2,500,000 bytes/s.
                val instantRate = (read - lastBytes) * 1000.0 / elapsed
                bytesPerSecond = if (bytesPerSecond == 0.0) {
                    instantRate
                } else {
                    // For example, a previous rate of 1,000,000 and an instant rate of 2,000,000
                    // give 1,250,000.
                    instantRate * 0.25 + bytesPerSecond * 0.75
                }
            }
            lastEmitAt = now
            lastBytes = read
            return InstallPhase.Downloading(read, total, bytesPerSecond.toLong())
        }
    }

    private const val PROGRESS_INTERVAL_MS = 120L
    private const val RESULT_GRACE_MS = 1500L
    private const val SUCCESS_LINGER_MS = 2500L
}
