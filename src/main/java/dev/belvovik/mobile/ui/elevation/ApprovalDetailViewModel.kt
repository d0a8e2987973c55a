/*
 * Fetches one elevation request by id as soon as it is created and then sends an approve or deny
 * decision for it. Both calls run in the view model scope and write their outcome into one
 * immutable state copy, which the screen observes for loading, deciding, error and decided.
 */
package dev.belvovik.mobile.ui.elevation

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.notifications.ElevationNotifications
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ApprovalDetailViewModel(
    private val apiClient: ApiClient,
    /** App context, used to cancel the notification once the request is decided. */
    private val appContext: Context,
    private val requestId: String,
) : ViewModel() {
    private val _state = MutableStateFlow(ApprovalDetailUiState())
    val state: StateFlow<ApprovalDetailUiState> = _state

    init {
        load()
    }

    fun load() {
        // Clears any earlier error, so a retry shows loading instead of the old message.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val raw = apiClient.getElevationRequest(requestId)
                _state.update { it.copy(request = raw.toElevationRequest(), loading = false) }
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.message ?: "something went wrong") }
            }
        }
    }

    fun approve() = decide("approve")

    fun deny() = decide("deny")

    private fun decide(decision: String) {
        // A second approve or deny is ignored while one is in flight, so a double tap sends only
        // one decision.
        if (_state.value.deciding) return
        _state.update { it.copy(deciding = true, error = null) }
        viewModelScope.launch {
            try {
                apiClient.decideElevationRequest(requestId, decision)
                // The request now has a decision; its notification is obsolete.
                ElevationNotifications.cancel(appContext, requestId)
                // decided becomes true only after both the server call and the notification cancel
                // succeed; if either throws, it stays false and the message is shown instead.
                _state.update { it.copy(deciding = false, decided = true) }
            } catch (e: Exception) {
                _state.update { it.copy(deciding = false, error = e.message ?: "something went wrong") }
            }
        }
    }
}
