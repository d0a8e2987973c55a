/*
 * One project note's fields as shown in the notes list.
 */
package dev.belvovik.mobile.ui.notes

data class ProjectNoteSummary(
	val id: String,
	val title: String,
	val body: String,
	val updatedAt: String,
)
