package dev.belvovik.mobile.ui.system

/** A pending restart, possibly requested by the agent, with an optional auto-restart countdown. */
data class PendingRestartUi(
    val reasonText: String,
    val requestedByAgent: Boolean,
    val autoRestartInSeconds: Int?,
)
