/*
 * Converts backend ISO-8601 timestamps to Instants and then to short age labels; unparseable input
 * gives null or an empty label.
 */
package dev.belvovik.mobile.ui.common

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime

internal fun parseBackendTimestamp(iso: String): Instant? {
    if (iso.isBlank()) return null
    return try {
        OffsetDateTime.parse(iso).toInstant()
    } catch (_: Exception) {
        null
    }
}

/** Backend ISO-8601 timestamp → short relative time ("3h ago", "2d ago"). */
internal fun formatRelativeTime(iso: String): String {
    val then = parseBackendTimestamp(iso) ?: return ""
    // Clamping at zero makes future times read as just now.
    val s = Duration.between(then, Instant.now()).seconds.coerceAtLeast(0)
    return when {
        s < 60 -> "just now"
        s < 3600 -> "${s / 60}m ago"
        s < 86400 -> "${s / 3600}h ago"
        s < 86400L * 30 -> "${s / 86400}d ago"
        // Months and years are fixed 30- and 365-day spans: 40 days is 3,456,000 s, which gives
        // 1mo ago.
        s < 86400L * 365 -> "${s / (86400L * 30)}mo ago"
        else -> "${s / (86400L * 365)}y ago"
    }
}
