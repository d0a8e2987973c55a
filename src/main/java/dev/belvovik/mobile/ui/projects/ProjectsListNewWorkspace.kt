package dev.belvovik.mobile.ui.projects

/** Requests a new workspace for the project, passing its id and name. */
internal class ProjectsListNewWorkspace(
    private val onNewWorkspace: (String, String) -> Unit,
    private val project: ProjectSummary,
) : () -> Unit {
    /**
     * Same argument order as opening a project: id first, then name.
     */
    override fun invoke() = onNewWorkspace(project.id, project.name)
}
