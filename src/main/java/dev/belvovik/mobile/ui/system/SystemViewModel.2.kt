package dev.belvovik.mobile.ui.system

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.belvovik.mobile.network.ApiClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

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
        refresh()
        // Poll restart status every 15s.
        viewModelScope.launch {
            while (true) {
                // Waiting first keeps the first poll from repeating the refresh started just
                // above. The loop stops when viewModelScope is cancelled as the view model is
                // cleared.
                delay(15_000)
                pollRestart()
            }
        }
    }

    fun refresh() {
        // The spinner shows only while pending is null, so later refreshes keep already-shown
        // restart data on screen.
        _state.update { it.copy(loading = it.pending == null, error = null) }
        viewModelScope.launch {
            try {
                // Both calls must succeed before anything is applied. If either throws, neither
                // restart nor sudo data changes and only the error is set.
                val restart = apiClient.restartPending()
                val sudo = apiClient.sudoStatus()
                _state.update {
                    applySudo(applyRestart(it.copy(loading = false), restart), sudo)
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
                val restart = apiClient.restartPending()
                // A poll never touches loading or error, so an error shown earlier stays until a
                // user action clears it.
                _state.update { applyRestart(it, restart) }
            } catch (_: Exception) {
                // Silent: the poll is best-effort.
            }
        }
    }

    fun requestRestart() {
        // restartBusy is shared by request, confirm and dismiss, so only one restart action runs
        // at a time and repeat taps are ignored.
        if (_state.value.restartBusy) return
        _state.update { it.copy(restartBusy = true, error = null) }
        viewModelScope.launch {
            try {
                apiClient.requestRestart("Manually restarted from the Android app")
                val restart = apiClient.restartPending()
                _state.update { applyRestart(it.copy(restartBusy = false), restart) }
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
                // A missing or non-boolean "restarting" field counts as false.
                val restarting = result.optBoolean("restarting", false)
                // When restarting, restartPending is not called again. pending is cleared and
                // restartUnavailable is set instead.
                if (restarting) {
                    // The host reports that it is restarting.
                    _state.update { it.copy(pending = null, restartBusy = false, restartUnavailable = true) }
                } else {
                    val restart = apiClient.restartPending()
                    _state.update { applyRestart(it.copy(restartBusy = false), restart) }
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
                _state.update { applyRestart(it.copy(restartBusy = false), restart) }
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
                _state.update { applySudo(it.copy(sudoBusy = false), result) }
            } catch (e: Exception) {
                // Sudo failures go to sudoError, so they never overwrite the restart error.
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
                _state.update { applySudo(it.copy(sudoBusy = false), result) }
            } catch (e: Exception) {
                _state.update { it.copy(sudoBusy = false, sudoError = e.message ?: "something went wrong") }
            }
        }
    }
}
