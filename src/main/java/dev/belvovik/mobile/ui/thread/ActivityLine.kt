package dev.belvovik.mobile.ui.thread

/** One row of activity shown in a thread. */
data class ActivityLine(
    val icon: Int,
    val label: String,
    val gloss: String? = null,
    val code: String? = null,
    val detail: String? = null,
    val isResult: Boolean = false,
    val failed: Boolean = false,
)
