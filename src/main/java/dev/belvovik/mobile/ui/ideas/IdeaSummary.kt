/*
 * Immutable snapshot of one idea, as the detail screen shows and edits it.
 */
package dev.belvovik.mobile.ui.ideas

data class IdeaSummary(
    val id: String,
    val name: String,
    val context: String,
    val defaultAgent: String,
    val diagram: String,
    val dossier: String,
    val dossierUpdatedAt: String?,
    val promotedProjectId: String,
    val createdAt: String,
)
