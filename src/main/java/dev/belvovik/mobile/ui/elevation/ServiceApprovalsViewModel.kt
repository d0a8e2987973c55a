package dev.belvovik.mobile.ui.elevation

import java.time.OffsetDateTime
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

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
