/*
 * Holds a message plus optional workspace and project targets; ids default to null and names to
 * empty strings.
 */
package dev.belvovik.mobile.ui.ideas

data class PromoteResult(
    val message: String,
    val workspaceId: String? = null,
    val workspaceTitle: String = "",
    val projectId: String? = null,
    val projectName: String = "",
)
