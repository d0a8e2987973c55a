package dev.belvovik.mobile.ui.workitems

/** A project milestone, as far as the work-item list needs it: an id and a name for headings. */
data class MilestoneSummary(
    val id: String,
    val name: String,
)
