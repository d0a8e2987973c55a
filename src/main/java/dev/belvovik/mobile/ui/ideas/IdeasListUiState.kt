package dev.belvovik.mobile.ui.ideas

/**
 * Defaults describe the screen before data arrives: loading true, empty list, no error, no dialog,
 * no pending delete or opened idea.
 */
data class IdeasListUiState(
    val ideas: List<IdeaSummary> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null,
    val showCreateDialog: Boolean = false,
    val creating: Boolean = false,
    val createError: String? = null,
    /** Id of the idea currently being deleted; null when no delete is in flight. */
    val deletingId: String? = null,
    /** The idea awaiting delete confirmation (drives the confirmation dialog). */
    val pendingDeleteIdea: IdeaSummary? = null,
    /** Id of the idea to open; null when there is none. */
    val openedIdeaId: String? = null,
    val openedIdeaName: String = "",
)
