package dev.belvovik.mobile.ui.system

/** An applied code change awaiting a restart, with [activeJobs] still running. */
data class DeferredRestartUi(val reasonText: String, val activeJobs: Int)
