package dev.belvovik.mobile.ui.system

import org.json.JSONObject

/** Restart polling cadence, ms. */
private const val RESTART_POLL_INTERVAL_MS = 15_000L

/** Overlay a restart status body onto the state; a no-op while `restarting`. */
internal fun SystemUiState.applyRestart(restart: JSONObject): SystemUiState {
    if (restarting) return this
    val pending = restart.optJSONObject("pending")?.let { p ->
        PendingRestartUi(
            reasonText = p.optString("reason", ""),
            requestedByAgent = p.optString("requested_by", "") == "agent",
            autoRestartInSeconds = if (p.has("auto_restart_in")) p.optInt("auto_restart_in") else null,
        )
    }
    val deferred = restart.optJSONObject("deferred")?.let { d ->
        val reasons = d.optJSONArray("reasons")
        // A missing reasons array gives an empty range. Blank reasons are dropped before joining
        // with "; ".
        val joined = (0 until (reasons?.length() ?: 0))
            .mapNotNull { reasons?.optJSONObject(it)?.optString("reason")?.takeIf(String::isNotBlank) }
            .joinToString("; ")
        // If every reason is blank or none are given, a generic text is used instead, and a
        // missing active_jobs counts as 0.
        DeferredRestartUi(reasonText = joined.ifBlank { "Applied a code change" }, activeJobs = d.optInt("active_jobs", 0))
    }
    // Absent "pending" or "deferred" objects clear the earlier values rather than keeping them.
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
