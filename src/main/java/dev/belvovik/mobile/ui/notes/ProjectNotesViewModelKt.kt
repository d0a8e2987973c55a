@file:JvmName("ProjectNotesViewModelKt")

package dev.belvovik.mobile.ui.notes

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps a note object to the fields shown in the list; missing optional fields become empty.
 */
private fun JSONObject.toSummary(): ProjectNoteSummary =
	ProjectNoteSummary(
		id = getString("id"),
		title = optString("title", ""),
		body = optString("body", ""),
		updatedAt = optString("updated_at", ""),
	)

/**
 * Parses every element of the notes array, keeping the order it arrived in.
 */
internal fun JSONArray.toSummaries(): List<ProjectNoteSummary> =
	(0 until length()).map { getJSONObject(it).toSummary() }
