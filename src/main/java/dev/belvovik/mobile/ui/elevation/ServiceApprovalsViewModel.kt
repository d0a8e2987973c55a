package dev.belvovik.mobile.ui.elevation

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.network.ApiError
import dev.belvovik.mobile.notifications.AccessApprovalNotifications
import dev.belvovik.mobile.notifications.LiveConnection
import java.time.OffsetDateTime
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-service access approvals: lists the open external approval requests
 * and their history, and approves or denies them.
 *
 * Live updates come from [LiveConnection.approvalChanges], which triggers a
 * quiet re-fetch of both lists.
 */
class ServiceApprovalsViewModel(
    private val apiClient: ApiClient,
    private val appContext: Context,
) : ViewModel() {

    private val _state = MutableStateFlow(ServiceApprovalsUiState())
    val state: StateFlow<ServiceApprovalsUiState> = _state

    private var messageJob: Job? = null

    init {
        refresh()
        // Live triage: re-pull the lists whenever an approval changes.
        viewModelScope.launch {
            LiveConnection.approvalChanges.collect { refresh(quiet = true) }
        }
    }

    fun refresh() = refresh(quiet = false)

    private fun refresh(quiet: Boolean) {
        // Quiet refreshes leave the spinner, error and notice as they are, and only the fetch
        // result replaces them.
        if (!quiet) {
            _state.update { it.copy(loading = true, error = null, message = null) }
        }
        viewModelScope.launch {
            try {
                // The open queue is fetched uncapped; the history page is capped
                // at HISTORY_LIMIT and narrowed by the selected filter.
                val historyFilter = _state.value.historyFilter
                // coroutineScope runs both fetches at once. If either fails, the other is
                // cancelled and the error reaches the catch below, so the lists are never
                // half-updated.
                val (pendingJson, historyJson) = coroutineScope {
                    val pendingFetch = async {
                        apiClient.listExternalApprovals(status = "pending")
                    }
                    val historyFetch = async {
                        apiClient.listExternalApprovals(status = historyFilter, limit = HISTORY_LIMIT)
                    }
                    pendingFetch.await() to historyFetch.await()
                }
                val open = pendingJson.toServiceApprovals().sortedBy { it.expiresAt }
                // Pending requests belong to the open queue, so they are dropped here even if the
                // history fetch returns them.
                val history = historyJson.toServiceApprovals().filter { it.status != "pending" }

                val now = System.currentTimeMillis()
                _state.update {
                    it.copy(
                        pending = open,
                        history = history,
                        loading = false,
                        error = null,
                        // Keep the first-seen stamp of requests already shown;
                        // new ones are stamped now.
                        firstSeenAt = open.associate { request ->
                            request.id to (it.firstSeenAt[request.id] ?: now)
                        },
                    )
                }
            } catch (err: Exception) {
                _state.update {
                    it.copy(loading = false, error = err.message ?: "something went wrong")
                }
            }
        }
    }

    /** Switch the history list's status filter and reload it. Selecting the
     *  active filter again is a no-op; quiet refresh so a filter change doesn't
     *  flash the whole-page spinner. */
    fun setHistoryFilter(status: String?) {
        if (status == _state.value.historyFilter) return
        _state.update { it.copy(historyFilter = status) }
        refresh(quiet = true)
    }

    fun approve(id: String) = decide(id, "approve")
    fun deny(id: String) = decide(id, "deny")

    private fun decide(id: String, decision: String) {
        // decidingIds holds the ids with a call in flight, so a second tap on the same request is
        // dropped. Every exit path below removes the id again.
        if (_state.value.decidingIds.contains(id)) return
        _state.update {
            it.copy(error = null, message = null, decidingIds = it.decidingIds + id)
        }
        viewModelScope.launch {
            // Each is set on every path that reaches the local update, because the other catch
            // branches return first.
            var notice: String
            var conflict: Boolean
            try {
                apiClient.decideExternalApproval(id, decision)
                notice = if (decision == "approve") "Approved" else "Denied"
                conflict = false
            } catch (err: ApiError) {
                if (err.statusCode == 409) {
                    // Someone else decided/expired first — show the reconciled
                    // outcome; the refresh below syncs the lists.
                    conflict = true
                    notice = conflictLabel(err.message)
                } else {
                    _state.update {
                        it.copy(
                            error = err.message ?: "something went wrong",
                            decidingIds = it.decidingIds - id,
                        )
                    }
                    return@launch
                }
            } catch (err: Exception) {
                _state.update {
                    it.copy(
                        error = err.message ?: "something went wrong",
                        decidingIds = it.decidingIds - id,
                    )
                }
                return@launch
            }
            // Mark decided locally: clear this request's notification and drop
            // only this id from the pending list; the refresh below confirms.
            AccessApprovalNotifications.cancel(appContext, id)
            _state.update {
                it.copy(
                    pending = it.pending.filterNot { p -> p.id == id },
                    message = notice,
                    messageIsConflict = conflict,
                    decidingIds = it.decidingIds - id,
                )
            }
            // Without this cancel, an older timer would clear a newer notice early. For example,
            // approving at 0 s and denying at 3 s would clear "Denied" at 4 s, after only 1 s.
            messageJob?.cancel()
            messageJob = viewModelScope.launch {
                delay(MESSAGE_DURATION_MS)
                _state.update { it.copy(message = null) }
            }
            // This refresh is quiet so the notice just set survives, since a loud refresh clears
            // it.
            refresh(quiet = true)
        }
    }

    companion object {
        private const val MESSAGE_DURATION_MS = 4_000L

        /** Page size of the history fetch. */
        private const val HISTORY_LIMIT = 50

        /** Delay before the approve button arms. */
        const val APPROVE_ARM_DELAY_MS = 1_500L
    }
}

/** History status filters (value to label); null means all. */
val HISTORY_FILTERS: List<Pair<String?, String>> = listOf(
    null to "All",
    "approved" to "Approved",
    "denied" to "Denied",
    "timeout" to "Timed out",
    "cancelled" to "Cancelled",
)

/**
 * Parse an ISO-8601 string with offset to epoch millis; null on blank or
 * malformed.
 */
fun parseIsoMillis(value: String): Long? =
    if (value.isBlank()) null
    else try {
        // An offset is required; a local date-time without one fails here and yields null.
        OffsetDateTime.parse(value).toInstant().toEpochMilli()
    } catch (e: Exception) {
        null
    }

/**
 * Only id is mandatory: getString throws when it is absent. Other fields default to empty, and
 * status to pending.
 */
fun JSONObject.toServiceApproval(): ServiceApprovalUi = ServiceApprovalUi(
    id = getString("id"),
    clientName = optString("client_name", ""),
    station = optString("station", ""),
    service = optString("service", ""),
    reason = optString("reason", ""),
    occurredAt = optString("occurred_at", ""),
    externalRef = optString("external_ref", ""),
    status = optString("status", "pending"),
    requestedAt = optString("requested_at", ""),
    expiresAt = optString("expires_at", ""),
    decidedAt = optString("decided_at", ""),
    decidedVia = optString("decided_via", ""),
    decisionNote = optString("decision_note", ""),
    callbackStatus = optString("callback_status", ""),
)

/**
 * One malformed element throws and fails the whole list.
 */
fun JSONArray.toServiceApprovals(): List<ServiceApprovalUi> =
    (0 until length()).map { getJSONObject(it).toServiceApproval() }

/** "already approved" → "Already approved"; otherwise the first letter is capitalized. */
fun conflictLabel(detail: String?): String = when {
    detail == null -> "No longer pending"
    // Checked before the generic case, so any text after "timed out" is dropped.
    detail.startsWith("timed out") -> "Timed out"
    detail.startsWith("already ") ->
        "Already " + detail.removePrefix("already ")
    // This guard keeps detail[0] from throwing; an empty string falls to else unchanged.
    detail.isNotEmpty() -> detail[0].toString().uppercase(Locale.ROOT) +
        detail.substring(1)
    else -> detail
}
