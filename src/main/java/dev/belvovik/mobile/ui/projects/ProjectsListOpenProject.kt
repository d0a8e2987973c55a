package dev.belvovik.mobile.ui.projects

/** Opens the project, passing its id and name. */
internal class ProjectsListOpenProject(
    private val onOpenProject: (String, String) -> Unit,
    private val project: ProjectSummary,
) : () -> Unit {
    /**
     * Id comes first, then name, matching the callback's two String parameters.
     */
    override fun invoke() = onOpenProject(project.id, project.name)
}
