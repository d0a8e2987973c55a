package dev.belvovik.mobile.ui.thread

internal class ToggleActivityFunction(
    private val receiver: Any,
) : (String) -> Unit {
    /**
     * Each call casts receiver; a receiver of another type throws ClassCastException.
     */
    override fun invoke(id: String) = (receiver as WorkspaceThreadViewModel).toggleActivity(id)
}
