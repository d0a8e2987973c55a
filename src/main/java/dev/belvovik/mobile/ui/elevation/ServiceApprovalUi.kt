package dev.belvovik.mobile.ui.elevation

import org.json.JSONObject

/**
 * A service approval request as shown to the operator on the phone.
 *
 * The [status] values: pending, approved, denied, timeout, cancelled.
 *
 * Timestamps are ISO-8601 with offset.
 */
data class ServiceApprovalUi(
    val id: String,
    val clientName: String,
    val station: String,
    val service: String,
    val reason: String,
    /** The client-side event time; empty when the wire didn't carry it. */
    val occurredAt: String,
    /** Opaque correlation ref echoed from the wire. */
    val externalRef: String,
    val status: String,
    val requestedAt: String,
    /** Absolute ISO expiry. */
    val expiresAt: String,
    val decidedAt: String,
    val decidedVia: String,
    val decisionNote: String,
    val callbackStatus: String,
) {
    /** Absolute expiry millis, or null when unparseable / absent. */
    val expiresAtMillis: Long? get() = parseIsoMillis(expiresAt)

    /** Requested-at millis, null when unparseable. */
    val requestedAtMillis: Long? get() = parseIsoMillis(requestedAt)

    /**
     * The unified "when did this happen": the client-side event time when the
     * wire carried one, else requested_at.
     */
    val attemptAtMillis: Long? get() = parseIsoMillis(occurredAt) ?: parseIsoMillis(requestedAt)

    /**
     * Null while undecided, since a blank decided_at parses to null. A value without an offset
     * also gives null, because the parser needs one.
     */
    val decidedAtMillis: Long? get() = parseIsoMillis(decidedAt)

    /** Serializes to the same shape that [toServiceApproval] parses. */
    fun toJson(): String = JSONObject()
        .put("id", id)
        .put("client_name", clientName)
        .put("station", station)
        .put("service", service)
        .put("reason", reason)
        .put("occurred_at", occurredAt)
        .put("external_ref", externalRef)
        .put("status", status)
        .put("requested_at", requestedAt)
        .put("expires_at", expiresAt)
        .put("decided_at", decidedAt)
        .put("decided_via", decidedVia)
        .put("decision_note", decisionNote)
        .put("callback_status", callbackStatus)
        .toString()
}
