/*
 * Loads pending elevation requests from the API into a StateFlow and submits approve or deny
 * decisions for them. refresh runs once at construction, sets loading, then either replaces the
 * list or stores the error message. decide marks an id as in flight, calls the API, cancels that
 * id's notification, and drops the row on success. Any failure clears the loading flag or the
 * in-flight mark and records the message in error.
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
import org.json.JSONArray
import org.json.JSONObject

class ElevationRequestsViewModel(
    private val apiClient: ApiClient,
    private val appContext: Context,
) : ViewModel() {
    /**
     * Starting with loading set matches the refresh in init, so the screen shows loading before
     * the first coroutine runs.
     */
    private val _state = MutableStateFlow(ElevationRequestsUiState(loading = true))
    val state: StateFlow<ElevationRequestsUiState> = _state

    init {
        refresh()
    }

    /** Reload the pending elevation requests from the API. */
    fun refresh() {
        // Only the error is reset, so the previous list stays visible while the reload is running.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val response = apiClient.listElevationRequests(status = "pending")
                val requests = response.toElevationRequests()
                _state.update { it.copy(requests = requests, loading = false) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(loading = false, error = e.message ?: "something went wrong")
                }
            }
        }
    }

    fun approve(id: String) = decide(id, "approve")

    fun deny(id: String) = decide(id, "deny")

    /**
     * Submit the human decision, then cancel the matching system notification
     * on success.
     */
    private fun decide(id: String, decision: String) {
        // The id is added synchronously on the next line, so a second tap arriving before the
        // coroutine finishes returns here.
        if (id in _state.value.decidingIds) return // ignore rapid double taps
        _state.update { it.copy(decidingIds = it.decidingIds + id, error = null) }
        viewModelScope.launch {
            try {
                apiClient.decideElevationRequest(id, decision)
                ElevationNotifications.cancel(appContext, id)
                // The approved or denied row is removed locally, with no new fetch.
                _state.update {
                    it.copy(
                        requests = it.requests.filterNot { request -> request.id == id },
                        decidingIds = it.decidingIds - id,
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        decidingIds = it.decidingIds - id,
                        error = e.message ?: "something went wrong",
                    )
                }
            }
        }
    }
}

// --- Pure parsers ---

/** Parse elevation requests into UI rows, oldest expiry first. */
internal fun JSONArray.toElevationRequests(): List<ElevationRequestUi> =
    (0 until length()).map { index -> getJSONObject(index).toElevationRequest() }
        .sortedBy { it.expiresAt }

/**
 * A missing id makes getString throw a JSONException, which refresh catches as an error. Every
 * other field falls back to an empty string, and risk falls back to "medium".
 */
fun JSONObject.toElevationRequest(): ElevationRequestUi = ElevationRequestUi(
    id = getString("id"),
    projectName = optString("project_name", ""),
    workspaceTitle = optString("workspace_title", ""),
    action = optString("action", ""),
    reason = optString("reason", ""),
    risk = optString("risk", "medium"),
    requestedAt = optString("requested_at", ""),
    expiresAt = optString("expires_at", ""),
)
