/*
 * Defines the project list's sort keys, each pairing a display label with the direction it uses by
 * default.
 */
package dev.belvovik.mobile.ui.projects

import dev.belvovik.mobile.ui.common.SortDirection

/** The project list's sort keys. */
enum class ProjectSortField(val label: String, val defaultDirection: SortDirection) {
  RECENT("Recent activity", SortDirection.DESCENDING),
  /**
   * The only key defaulting to ascending.
   */
  NAME("Name", SortDirection.ASCENDING),
  CREATED("Created", SortDirection.DESCENDING),
  WORKSPACES("Workspaces", SortDirection.DESCENDING),
  OPEN_TASKS("Open tasks", SortDirection.DESCENDING),
}
