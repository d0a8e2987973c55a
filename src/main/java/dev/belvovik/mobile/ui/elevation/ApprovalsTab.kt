package dev.belvovik.mobile.ui.elevation

/** Tabs of the approvals screen, each with its display label. */
enum class ApprovalsTab(val label: String) {
    /**
     * Label holds the display text, so renaming a constant leaves it unchanged.
     */
    AGENT("Agent requests"),
    SERVICE("Service approvals"),
}
