package dev.belvovik.mobile.ui.elevation

/**
 * Binds one fixed status; every call sends that same string to onHistoryFilter. A null status is
 * the "All" entry and clears the filter.
 */
internal class HistoryFilterAction(
    private val status: String?,
    private val onHistoryFilter: (String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onHistoryFilter(status)
    }
}
