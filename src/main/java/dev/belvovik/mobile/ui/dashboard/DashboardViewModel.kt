/*
 * Loads the dashboard and usage data from the API client into one observable UI state.
 * Construction starts the first refresh. Each refresh marks the state as loading, then fetches the
 * dashboard and then usage in one coroutine. It parses the JSON with the private converters below
 * and writes totals, usage and a merged attention list in a single update. Any failure while
 * fetching or parsing ends loading and stores an error message.
 */
package dev.belvovik.mobile.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.common.parseBackendTimestamp
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class DashboardViewModel(private val apiClient: ApiClient) : ViewModel() {
    private val _state = MutableStateFlow(DashboardUiState())
    val state: StateFlow<DashboardUiState> = _state

    init {
        refresh()
    }

    fun refresh() {
        // Set before the coroutine starts, so observers see loading at once and any stale error is
        // cleared.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val dashboard = apiClient.dashboard()
                // Runs only after the dashboard call returns; if either call throws, nothing from
                // this round reaches the state.
                val usage = apiClient.usage()
                // A missing or non-array jobs field yields an empty list rather than an error.
                val active = dashboard
                    .optJSONArray("active_jobs")
                    ?.toActiveJobs()
                    ?: emptyList()
                val waiting = dashboard
                    .optJSONArray("waiting_jobs")
                    ?.toWaitingJobs()
                    ?: emptyList()
                _state.update {
                    it.copy(
                        totals = dashboard.toTotals(),
                        usage = usage.toUsage(),
                        attentionItems = mergeAttentionItems(active, waiting),
                        loading = false
                    )
                }
            } catch (e: Exception) {
                // Only loading and error change here, so totals, usage and attention items from
                // the last successful refresh stay visible.
                _state.update { it.copy(loading = false, error = e.message ?: "something went wrong") }
            }
        }
    }
}

// A waiting job expires this long after it was requested.
private const val ELEVATION_EXPIRY_MINUTES = 30L

// Waiting jobs first, soonest expiry first (unknown expiry last), then active jobs.
private fun mergeAttentionItems(
    activeJobs: List<ActiveJobSummary>,
    waitingJobs: List<WaitingJobSummary>
): List<AttentionItem> {
    // Each deadline is the requested time plus 30 minutes, so 10:00 gives 10:30. A timestamp that
    // fails to parse gives a null deadline, which sorts as Instant.MAX and so falls after every
    // known one.
    val waitingWithDeadlines = waitingJobs.map { job ->
        AttentionItem.Waiting(
            job,
            parseBackendTimestamp(job.requestedAt)?.plus(Duration.ofMinutes(ELEVATION_EXPIRY_MINUTES))
        )
    }.sortedBy { it.expiresAt ?: Instant.MAX }
    val activeItems: List<AttentionItem> = activeJobs.map { AttentionItem.Active(it) }
    // Waiting items always come before active ones, and active jobs keep the order the server
    // sent.
    return waitingWithDeadlines + activeItems
}

private fun JSONObject.toTotals(): DashboardTotals {
    // A missing totals object becomes an empty one, so every count falls back to zero.
    val totals = optJSONObject("totals") ?: JSONObject()
    return DashboardTotals(
        projectCount = totals.optInt("project_count", 0),
        activeJobCount = totals.optInt("active_job_count", 0),
        waitingJobCount = totals.optInt("waiting_job_count", 0),
        openTaskCount = totals.optInt("open_task_count", 0),
        localAppCount = totals.optInt("local_app_count", 0)
    )
}

private fun JSONObject.toUsage(): DashboardUsage {
    val totals = optJSONObject("totals") ?: JSONObject()
    // A non-object entry in daily makes getJSONObject throw, which refresh catches and shows as an
    // error.
    val daily = optJSONArray("daily") ?: JSONArray()
    return DashboardUsage(
        tokens = totals.optLong("tokens", 0),
        cost = totals.optDouble("cost", 0.0),
        days = totals.optInt("days", 30),
        daily = (0 until daily.length()).map { i ->
            val day = daily.getJSONObject(i)
            DashboardDailyPoint(
                tokens = day.optLong("tokens", 0),
                cost = day.optDouble("cost", 0.0)
            )
        }
    )
}

// Owner name of a workspace row: the project name, or the idea name when
// the project name is blank.
private fun ownerNameOf(entry: JSONObject): String =
    entry.optString("project_name", "").ifBlank { entry.optString("idea_name", "") }

/**
 * Each element must be a JSON object; absent fields fall back to empty strings, except the title,
 * which defaults to "untitled".
 */
private fun JSONArray.toActiveJobs(): List<ActiveJobSummary> = (0 until length()).map { i ->
    val obj = getJSONObject(i)
    ActiveJobSummary(
        jobId = obj.optString("job_id", ""),
        workspaceId = obj.optString("workspace_id", ""),
        workspaceTitle = obj.optString("workspace_title", "untitled"),
        ownerName = ownerNameOf(obj),
        prompt = obj.optString("prompt", ""),
        status = obj.optString("status", "")
    )
}

private fun JSONArray.toWaitingJobs(): List<WaitingJobSummary> = (0 until length()).map { i ->
    val obj = getJSONObject(i)
    // An absent risk reads as medium, and requested_at stays a raw string that is parsed only when
    // merging.
    WaitingJobSummary(
        requestId = obj.optString("request_id", ""),
        workspaceId = obj.optString("workspace_id", ""),
        workspaceTitle = obj.optString("workspace_title", "untitled"),
        ownerName = ownerNameOf(obj),
        action = obj.optString("action", ""),
        risk = obj.optString("risk", "medium"),
        requestedAt = obj.optString("requested_at", "")
    )
}
