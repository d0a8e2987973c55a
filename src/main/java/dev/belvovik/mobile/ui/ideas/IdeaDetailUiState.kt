/*
 * Holds everything the idea detail screen renders as one immutable snapshot: the loaded idea and
 * its workspaces, plus a busy flag and a message or error for each action (edit, dossier, delete,
 * promote). The defaults describe a screen that is still loading.
 */
package dev.belvovik.mobile.ui.ideas

import dev.belvovik.mobile.ui.workspaces.WorkspaceSummary

data class IdeaDetailUiState(
    val idea: IdeaSummary? = null,
    val workspaces: List<WorkspaceSummary> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val editing: Boolean = false,
    val saving: Boolean = false,
    val saveError: String? = null,
    val generatingDossier: Boolean = false,
    val dossierMessage: String? = null,
    val deleting: Boolean = false,
    val deleted: Boolean = false,
    /** Promote dialog state. */
    val promoteDialogOpen: Boolean = false,
    val promoteProjects: List<PromoteTarget> = emptyList(),
    val loadingProjects: Boolean = false,
    val promoting: Boolean = false,
    val promoteError: String? = null,
    val promoteResult: PromoteResult? = null,
)
