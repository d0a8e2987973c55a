package dev.belvovik.mobile.ui.workspaces

/**
 * Workspace ids split into the `active` ones and the ones `waiting` for input.
 */
internal data class ActiveAndWaitingIds(
    val active: Set<String>,
    val waiting: Set<String>,
)
