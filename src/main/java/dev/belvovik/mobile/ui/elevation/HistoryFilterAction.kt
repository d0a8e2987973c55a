package dev.belvovik.mobile.ui.elevation

/**
 * Binds one fixed status; every call sends that same string to onHistoryFilter.
 */
private class HistoryFilterAction(
    private val status: String,
    private val onHistoryFilter: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onHistoryFilter(status)
    }
}
