/*
 * Keeps a single SystemUiState flow for the System screen, filled from the restart and sudo
 * endpoints of ApiClient. refresh loads both parts, a background loop re-reads only the restart
 * part every 15 seconds, and each user action fetches new data and folds it in through
 * applyRestart or applySudo. restartBusy is shared by the three restart actions and sudoBusy by
 * the two sudo actions, so a second call in the same group is ignored while the first is in
 * flight. Once confirmRestart sets restarting, applyRestart stops changing restart fields, so
 * later polls and refreshes leave them as they are.
 */
package dev.belvovik.mobile.ui.system

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.belvovik.mobile.network.ApiClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Restart polling cadence, ms. */
private const val RESTART_POLL_INTERVAL_MS = 15_000L

/** Overlay a restart status body onto the state; a no-op while `restarting`. */
internal fun SystemUiState.applyRestart(restart: JSONObject): SystemUiState {
    // Returning the state unchanged stops polls and refreshes from putting a pending restart back
    // after the host has reported that it is restarting.
    if (restarting) return this
    // requestedByAgent is true only for the exact string "agent". A missing auto_restart_in gives
    // null, so an explicit 0 stays different from no countdown.
    val pending = restart.optJSONObject("pending")?.let { p ->
        PendingRestartUi(
            reasonText = p.optString("reason", ""),
            requestedByAgent = p.optString("requested_by", "") == "agent",
            autoRestartInSeconds = if (p.has("auto_restart_in")) p.optInt("auto_restart_in") else null,
        )
    }
    val deferred = restart.optJSONObject("deferred")?.let { d ->
        val reasons = d.optJSONArray("reasons")
        // Blank or missing reasons are dropped. For example, reasons [{"reason":"a"},{"reason":"
        // "},{"reason":"b"}] become "a; b". A missing array gives zero entries.
        val joined = (0 until (reasons?.length() ?: 0))
            .mapNotNull { reasons?.optJSONObject(it)?.optString("reason")?.takeIf(String::isNotBlank) }
            .joinToString("; ")
        // When no reason text survives, the fixed fallback text is used, so the UI never gets an
        // empty reason.
        DeferredRestartUi(reasonText = joined.ifBlank { "Applied a code change" }, activeJobs = d.optInt("active_jobs", 0))
    }
    // A missing pending or deferred object sets that field to null, which clears any value from an
    // earlier response.
    return copy(
        pending = pending, deferred = deferred,
        needsRestart = restart.optBoolean("needs_restart", false),
        reasonCount = restart.optInt("reason_count", 0),
    )
}

/** Overlay a sudo status body onto the state. */
internal fun SystemUiState.applySudo(status: JSONObject): SystemUiState = copy(
    sudoUnlocked = status.optBoolean("unlocked", false),
    sudoExpiresInSeconds = status.optInt("expires_in", 0),
    sudoTtlSeconds = status.optInt("ttl_seconds", 0),
)

/**
 * Backs the System screen: pending restart handling and sudo unlock/lock.
 *
 * Restart state is polled every 15 seconds while the view model is alive.
 */
class SystemViewModel(
    private val apiClient: ApiClient,
) : ViewModel() {

    private val _state = MutableStateFlow(SystemUiState())
    val state: StateFlow<SystemUiState> = _state

    init {
        // The first load runs at once. The poll loop below waits a full interval before its first
        // call, so the two do not overlap at start.
        refresh()
        // Poll restart status every 15s.
        viewModelScope.launch {
            // The loop ends only when viewModelScope is cancelled as the view model is cleared,
            // because delay is cancellable.
            while (true) {
                delay(RESTART_POLL_INTERVAL_MS)
                pollRestart()
            }
        }
    }

    fun refresh() {
        // loading is set only when no pending restart is shown yet, so a manual refresh does not
        // hide a restart card that is already visible.
        _state.update { it.copy(loading = it.pending == null, error = null) }
        viewModelScope.launch {
            try {
                // The calls run in sequence. If restartPending throws, sudoStatus is not called
                // and only error changes.
                val restart = apiClient.restartPending()
                val sudo = apiClient.sudoStatus()
                _state.update {
                    // loading is cleared first, then the restart data and then the sudo data are
                    // overlaid onto the same copy.
                    it.copy(loading = false).applyRestart(restart).applySudo(sudo)
                }
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.message ?: "something went wrong") }
            }
        }
    }

    /** Quietly refreshes only the restart portion of the state. */
    private fun pollRestart() {
        viewModelScope.launch {
            try {
                // A failed poll leaves the state and error untouched.
                val restart = apiClient.restartPending()
                _state.update { it.applyRestart(restart) }
            } catch (_: Exception) {
                // Silent: the poll is best-effort.
            }
        }
    }

    fun requestRestart() {
        // A call while another restart action is in flight is ignored.
        if (_state.value.restartBusy) return
        _state.update { it.copy(restartBusy = true, error = null) }
        viewModelScope.launch {
            try {
                apiClient.requestRestart("Manually restarted from the Android app")
                val restart = apiClient.restartPending()
                _state.update { it.copy(restartBusy = false).applyRestart(restart) }
            } catch (e: Exception) {
                _state.update { it.copy(restartBusy = false, error = e.message ?: "something went wrong") }
            }
        }
    }

    fun confirmRestart() {
        if (_state.value.restartBusy) return
        _state.update { it.copy(restartBusy = true, error = null) }
        viewModelScope.launch {
            try {
                val result = apiClient.confirmRestart()
                // A missing restarting flag counts as false, which leads to the re-fetch branch.
                val restarting = result.optBoolean("restarting", false)
                // When restarting, restartPending is not called again. pending is cleared and
                // restarting is set instead.
                if (restarting) {
                    // The host reports that it is restarting.
                    _state.update { it.copy(pending = null, restartBusy = false, restarting = true) }
                } else {
                    // The restart status is re-read so the UI shows whatever the host still
                    // reports after a confirm that did not start a restart.
                    val restart = apiClient.restartPending()
                    _state.update { it.copy(restartBusy = false).applyRestart(restart) }
                }
            } catch (e: Exception) {
                _state.update { it.copy(restartBusy = false, error = e.message ?: "something went wrong") }
            }
        }
    }

    fun dismissRestart() {
        if (_state.value.restartBusy) return
        _state.update { it.copy(restartBusy = true, error = null) }
        viewModelScope.launch {
            try {
                apiClient.dismissRestart()
                val restart = apiClient.restartPending()
                _state.update { it.copy(restartBusy = false).applyRestart(restart) }
            } catch (e: Exception) {
                _state.update { it.copy(restartBusy = false, error = e.message ?: "something went wrong") }
            }
        }
    }

    /** Unlocks sudo on the server with the given password. */
    fun unlockSudo(password: String) {
        // A blank password is ignored without setting sudoError.
        if (_state.value.sudoBusy || password.isBlank()) return
        _state.update { it.copy(sudoBusy = true, sudoError = null) }
        viewModelScope.launch {
            try {
                val result = apiClient.sudoUnlock(password)
                // The unlock response is read with the same keys as the sudo status, so unlocked,
                // expires_in and ttl_seconds come from it directly.
                _state.update { it.copy(sudoBusy = false).applySudo(result) }
            } catch (e: Exception) {
                _state.update { it.copy(sudoBusy = false, sudoError = e.message ?: "something went wrong") }
            }
        }
    }

    /** Locks sudo on the server. */
    fun lockSudo() {
        if (_state.value.sudoBusy) return
        _state.update { it.copy(sudoBusy = true, sudoError = null) }
        viewModelScope.launch {
            try {
                val result = apiClient.sudoLock()
                _state.update { it.copy(sudoBusy = false).applySudo(result) }
            } catch (e: Exception) {
                _state.update { it.copy(sudoBusy = false, sudoError = e.message ?: "something went wrong") }
            }
        }
    }
}
