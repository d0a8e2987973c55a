package dev.belvovik.mobile.ui.ideas

/** What an idea is being promoted into. */
enum class PromoteKind(val label: String) {
    /**
     * label is the display text; constants carry no other data.
     */
    PROJECT("Project"),
    WORK_ITEM("Work item"),
    MILESTONE("Milestone"),
    NOTE("Note"),
}
