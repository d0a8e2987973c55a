package dev.belvovik.mobile.ui.ideas

import dev.belvovik.mobile.ui.workspaces.WorkspaceSummary
import org.json.JSONArray

/** Map a JSONArray of projects into a PromoteTarget list sorted by name, filtering system projects. */
internal fun JSONArray.toPromoteTargets(): List<PromoteTarget> {
    val results = mutableListOf<PromoteTarget>()
    for (i in 0 until this.length()) {
        val obj = this.getJSONObject(i)
        // A missing "is_system" counts as false, so such projects are kept.
        if (obj.optBoolean("is_system", false)) continue
        results.add(PromoteTarget(
            id = obj.getString("id"),
            name = obj.optString("name", "untitled"),
        ))
    }
    // Case-insensitive sort; sortedBy is stable, so names equal after lowercasing keep their array
    // order.
    return results.sortedBy { it.name.lowercase() }
}

/** Find an idea by id from a JSONArray, or null. */
internal fun JSONArray.findIdea(id: String): IdeaSummary? {
    for (i in 0 until this.length()) {
        val obj = this.getJSONObject(i)
        // First match wins; an element without "id" throws JSONException rather than being
        // skipped.
        if (obj.getString("id") == id) return obj.toIdeaSummary()
    }
    return null
}

/** Map a JSONArray of workspaces, skipping hidden/archived ones. */
internal fun JSONArray?.toWorkspaceSummaries(): List<WorkspaceSummary> {
    if (this == null) return emptyList()
    val results = mutableListOf<WorkspaceSummary>()
    for (i in 0 until this.length()) {
        val obj = this.getJSONObject(i)
        // Either flag excludes a workspace; absent flags count as false.
        if (obj.optBoolean("hidden", false) || obj.optBoolean("archived", false)) continue
        results.add(WorkspaceSummary(
            id = obj.getString("id"),
            title = obj.optString("title", "untitled"),
            ownerName = obj.optString("owner_name", ""),
            status = obj.optString("status", "open"),
            createdAt = obj.optString("created_at", ""),
            updatedAt = obj.optString("updated_at", ""),
            false,
            false,
        ))
    }
    return results
}
