/*
 * Immutable snapshot of the project detail screen; loading starts true, so the first render shows
 * progress before any fetch finishes.
 */
package dev.belvovik.mobile.ui.projects

data class ProjectDetailUiState(
    val name: String = "",
    val description: String = "",
    val context: String = "",
    val icon: String = "",
    val iconUrl: String? = null,
    val isSystem: Boolean = false,
    val createdAt: String = "",
    val stats: ProjectStats? = null,
    val loading: Boolean = true,
    val error: String? = null,
)
