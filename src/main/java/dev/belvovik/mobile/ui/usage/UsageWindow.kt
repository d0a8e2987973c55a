package dev.belvovik.mobile.ui.usage

/** One usage window: its label, percent value and ISO reset timestamp. */
data class UsageWindow(val label: String, val percent: Double?, val resetsAt: String?)
