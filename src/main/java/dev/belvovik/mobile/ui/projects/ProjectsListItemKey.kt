package dev.belvovik.mobile.ui.projects

/** Item key: the project id. */
internal object ProjectsListItemKey : (Int, ProjectSummary) -> Any {
    /**
     * Ids must be unique within the list, since Compose rejects duplicate keys.
     */
    override fun invoke(index: Int, project: ProjectSummary) = project.id
}
