package dev.belvovik.mobile.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import dev.belvovik.mobile.MainActivity
import dev.belvovik.mobile.R
import dev.belvovik.mobile.data.TokenStore
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.network.NotificationSocket
import dev.belvovik.mobile.ui.elevation.toServiceApprovals

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The app's real-time link to the broker: a logged-in, foreground-service
 * connection. While it's open, approval prompts land the moment they're
 * created instead of on the next poll, and elevation changes repaint the
 * pending screens straight away.
 *
 * Runs in the foreground (type `specialUse` on API 34+) behind a small
 * persistent notification, "Listening for access approvals".
 *
 * Reconnection uses exponential backoff with jitter, capped at 60s. An
 * authentication failure waits the full 60s before retrying. A change of the
 * default network reconnects early instead of waiting on a dead socket.
 */
class LiveConnectionService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var socket: NotificationSocket? = null
    private var api: ApiClient? = null
    private var credentials: TokenStore.Credentials? = null
    private var reconnectJob: Job? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var lastNetwork: Network? = null

    /** Consecutive failed attempts since the last successful connection. */
    private var failures = 0

    /** Monotonic per attempt, so callbacks from a torn-down socket are ignored. */
    private var attempt = 0

    /**
     * IDs already notified in this process, so an approval learned both from
     * the socket and from a pending fetch is only notified once.
     */
    private val notified = mutableSetOf<String>()

    /**
     * IDs the socket has reported resolved recently, so a later pending fetch
     * doesn't notify an approval that is already resolved.
     * Bounded FIFO: a just-seen ID stays until 100 newer ones.
     */
    private val recentlyResolved = mutableSetOf<String>()

    override fun onCreate() {
        super.onCreate()
        ensureChannel(this)
        AccessApprovalNotifications.ensureChannel(this)
        registerNetworkCallback()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started with startForegroundService must call startForeground promptly, so
        // this runs before any early exit.
        if (!enterForeground()) {
            // Couldn't enter the foreground: surface nothing, keep nothing.
            stopSelf()
            return START_NOT_STICKY
        }
        val stored = TokenStore(applicationContext).load()
        if (stored == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Changed credentials rebuild the client and socket and reset backoff. Unchanged
        // credentials keep the running connection.
        if (stored != credentials) {
            credentials = stored
            api = ApiClient(stored.serverUrl, stored.token)
            socket?.close()
            socket = NotificationSocket(stored.serverUrl, stored.token)
            failures = 0
            connect()
        } else if (LiveConnection.state.value == LiveConnection.State.WAITING) {
            // Re-started while waiting out a backoff: try now instead of when
            // the timer fires.
            failures = 0
            connect()
        }
        // When the system restarts a sticky service, the intent is null. The intent is never read,
        // so the stored credentials drive the restart.
        return START_STICKY
    }

    override fun onDestroy() {
        networkCallback?.let {
            runCatching {
                getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it)
            }
        }
        socket?.close()
        socket = null
        // Cancelling the scope also drops any pending reconnect timer and any callback launched
        // afterwards.
        scope.cancel()
        LiveConnection.setState(LiveConnection.State.OFF)
        super.onDestroy()
    }

    /** Enter the foreground synchronously; false if the system refuses. */
    private fun enterForeground(): Boolean = try {
        // Below API 34 no service type is passed.
        val type = if (Build.VERSION.SDK_INT >= 34) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else 0
        ServiceCompat.startForeground(this, ONGOING_ID, ongoingNotification(), type)
        true
    } catch (e: Exception) {
        // Refusals such as a start from the background land here instead of crashing the service.
        Log.w(TAG, "couldn't enter foreground", e)
        false
    }

    private fun connect() {
        val socket = socket ?: return
        reconnectJob?.cancel()
        // Bumping the attempt before connecting makes every callback from an earlier socket fail
        // its check below.
        val current = ++attempt
        setState(LiveConnection.State.CONNECTING)
        socket.connect(
            onOpen = {
                scope.launch {
                    // Socket callbacks are re-posted onto the main scope, so all state here is
                    // touched from one thread, and a stale attempt is dropped there.
                    if (current != attempt) return@launch
                    failures = 0
                    setState(LiveConnection.State.CONNECTED)
                    syncPending()
                }
            },
            onEvent = { event ->
                scope.launch {
                    if (current != attempt) return@launch
                    handleEvent(event)
                }
            },
            onClosed = { code ->
                scope.launch {
                    if (current != attempt) return@launch
                    // Close code 4401 counts as an authentication failure; every other close uses
                    // normal backoff.
                    onDisconnected(authFailed = code == 4401)
                }
            },
            onFailure = { error, httpCode ->
                Log.i(TAG, "socket failure (${httpCode ?: "no response"}): ${error.message}")
                scope.launch {
                    if (current != attempt) return@launch
                    // A failure with no HTTP response has a null code and backs off normally.
                    onDisconnected(authFailed = httpCode == 401 || httpCode == 403)
                }
            },
        )
    }

    private fun onDisconnected(authFailed: Boolean) {
        // An authentication failure retries at the slowest pace.
        val delayMs = if (authFailed) {
            MAX_BACKOFF_MS
        } else {
            // The shift is capped at 6 so the base delay never overflows: failures 0..5 give 1s,
            // 2s, 4s, 8s, 16s, 32s, and 6 or more gives 64s, which is cut to 60s.
            minOf(INITIAL_BACKOFF_MS shl minOf(failures, 6), MAX_BACKOFF_MS)
        }
        // Jitter up to 25% so a broker restart doesn't produce a reconnect stampede.
        val jitter = Random.nextLong(delayMs / 4 + 1)
        // Counted after the delay is computed, so the first retry after a success waits about 1s.
        failures++
        setState(LiveConnection.State.WAITING)
        // Only one reconnect timer exists at a time.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(delayMs + jitter)
            connect()
        }
    }

    private suspend fun handleEvent(event: JSONObject) {
        when (event.optString("kind")) {
            // The wakelock keeps the device awake for the fetch and lapses by itself after 15s if
            // the fetch hangs.
            KIND_NEW -> withWakeLock { syncPending() }
            KIND_ELEVATION -> LiveConnection.notifyElevationsChanged()
            KIND_RESOLVED -> {
                // optString gives "" for a missing key. The nested approval.id is the fallback,
                // and an ID that is still blank skips the cancel but still refreshes the lists.
                val id = event.optString("id").ifBlank {
                    event.optJSONObject("approval")?.optString("id")
                } ?: ""
                if (id.isNotBlank()) {
                    // mutableSetOf keeps insertion order, so first() is the oldest ID. Re-adding a
                    // known ID doesn't move it back.
                    if (recentlyResolved.add(id)) {
                        while (recentlyResolved.size > 100) {
                            recentlyResolved.remove(recentlyResolved.first())
                        }
                    }
                    notified.remove(id)
                    AccessApprovalNotifications.cancel(this, id)
                }
                LiveConnection.notifyApprovalsChanged()
            }
        }
    }

    /**
     * Fetch pending directly from the broker, notify anything new, retract what
     * the broker no longer lists.
     */
    private suspend fun syncPending() {
        val api = api ?: return
        val pending = try {
            api.listExternalApprovals("pending").toServiceApprovals()
        } catch (e: Exception) {
            Log.w(TAG, "pending fetch failed", e)
            // On a failed fetch nothing is retracted, so existing notifications stay until the
            // next successful sync.
            return
        }
        val currentIds = pending.map { it.id }.toSet()
        // Skip anything notified already and anything resolved recently.
        pending
            .filter { it.id !in notified && it.id !in recentlyResolved }
            .forEach {
                AccessApprovalNotifications.notify(this, it)
                notified.add(it.id)
            }
        // Retract notifications for approvals the broker no longer lists.
        AccessApprovalNotifications.activeIds(this)
            .filter { it !in currentIds }
            .forEach { AccessApprovalNotifications.cancel(this, it) }
        // Forget IDs that are no longer pending.
        notified.retainAll(currentIds)
        LiveConnection.notifyApprovalsChanged()
    }

    /** Hold a partial wakelock while [block] runs. */
    private suspend fun withWakeLock(block: suspend () -> Unit) {
        val pm = getSystemService(PowerManager::class.java)
        val lock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "belvovik:external-approval")
        lock?.acquire(WAKE_LOCK_TIMEOUT_MS)
        try {
            block()
        } finally {
            if (lock?.isHeld == true) lock.release()
        }
    }

    /**
     * When the default network changes (or becomes available while waiting),
     * reconnect promptly instead of waiting on the old socket.
     */
    private fun registerNetworkCallback() {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                scope.launch {
                    // The default-network callback reports the current network on registration. A
                    // null lastNetwork makes that first report count as no change.
                    val changed = lastNetwork != null && lastNetwork != network
                    lastNetwork = network
                    // Without credentials there is no socket to reconnect.
                    if (credentials == null) return@launch
                    if (changed || LiveConnection.state.value == LiveConnection.State.WAITING) {
                        failures = 0
                        connect()
                    }
                }
            }
        }
        runCatching { cm.registerDefaultNetworkCallback(callback) }
            .onSuccess { networkCallback = callback }
    }

    private fun setState(state: LiveConnection.State) {
        // Skipping an unchanged state avoids reposting the ongoing notification.
        if (LiveConnection.state.value == state) return
        LiveConnection.setState(state)
        getSystemService(NotificationManager::class.java)
            ?.notify(ONGOING_ID, ongoingNotification())
    }

    /** Low importance, silent, non-dismissible — it exists only while the service does. */
    private fun ongoingNotification(): Notification {
        // The text reads the shared state, so setState must update it before rebuilding.
        val text = when (LiveConnection.state.value) {
            LiveConnection.State.CONNECTED -> "Listening for access approvals"
            LiveConnection.State.WAITING -> "Reconnecting to Belvovik…"
            else -> "Connecting to Belvovik…"
        }
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_service_approvals", true)
        }
        // Recent Android versions require an explicit mutability flag. UPDATE_CURRENT refreshes
        // the extra on an existing intent.
        val pending = PendingIntent.getActivity(
            this, ONGOING_ID, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(text)
            .setContentText("Keeps approval prompts arriving in real time")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setShowWhen(false)
            .setSilent(true)
            .setContentIntent(pending)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "LiveConnection"
        private const val CHANNEL_ID = "live_connection"
        private const val ONGOING_ID = 10

        private const val KIND_NEW = "external_approval"
        private const val KIND_RESOLVED = "external_approval_resolved"
        private const val KIND_ELEVATION = "elevation"

        private const val INITIAL_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 60_000L
        private const val WAKE_LOCK_TIMEOUT_MS = 15_000L

        fun ensureChannel(context: Context) {
            // Creating a channel that already exists doesn't change the importance the user has
            // set.
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Live connection",
                NotificationManager.IMPORTANCE_MIN,
            ).apply {
                description = "Shown while Belvovik keeps a live connection open for access approvals"
                setShowBadge(false)
            }
            context.getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(channel)
        }

        /**
         * Idempotent: calling it while running just re-delivers the start
         * intent. Logs instead of throwing when the start is refused.
         */
        fun start(context: Context) {
            try {
                ContextCompat.startForegroundService(
                    context, Intent(context, LiveConnectionService::class.java),
                )
            } catch (e: Exception) {
                Log.w(TAG, "couldn't start live connection", e)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LiveConnectionService::class.java))
        }
    }
}
