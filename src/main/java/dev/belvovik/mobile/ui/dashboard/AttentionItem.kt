/*
 * Puts active and waiting jobs under one closed type so a single list can hold both.
 */
package dev.belvovik.mobile.ui.dashboard

import java.time.Instant

sealed class AttentionItem {
    /**
     * The kind prefix keeps an active job and a waiting request with equal ids apart.
     */
    abstract val key: String

    data class Active(val job: ActiveJobSummary) : AttentionItem() {
        override val key: String
            get() = "active-${job.jobId}"
    }

    data class Waiting(
        val job: WaitingJobSummary,
        val expiresAt: Instant?
    ) : AttentionItem() {
        override val key: String
            get() = "waiting-${job.requestId}"
    }
}
