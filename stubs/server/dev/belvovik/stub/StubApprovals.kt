// A stand-in of the Belvovik server for tests and local runs (not the real server): elevation
// requests, external approvals and the notification socket.
package dev.belvovik.stub

import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.approvalRoutes() {
    route("GET", "/api/elevation-requests") {
        val filters = listOf("project_id", "status", "workspace_id").mapNotNull { k -> query(k)?.let { k to it } }
        JSONArray(objects("elevation_requests").filter { r -> filters.all { (k, v) -> r.optString(k) == v } }.map { elevationView(it) })
    }
    route("GET", "/api/elevation-requests/{}") { elevationView(find("elevation_requests", params[0])) }
    route("POST", "/api/elevation-requests/{}/decide") {
        val request = decide(find("elevation_requests", params[0]), body)
        // A workspace that no longer waits on any request is open again.
        val workspaceId = request.optString("workspace_id")
        if (objects("elevation_requests").none { it.optString("workspace_id") == workspaceId && it.optString("status") == "pending" }) {
            findOrNull("workspaces", workspaceId)?.takeIf { it.optString("status") == "pending" }?.put("status", "open")
        }
        broadcast(JSONObject().put("kind", "elevation").put("id", request.getString("id")))
        elevationView(request)
    }
    route("GET", "/api/external-approvals") {
        val status = query("status")
        JSONArray(
            objects("external_approvals").filter { status == null || it.optString("status") == status }
                .sortedByDescending { it.optString("requested_at") }.take(query("limit")?.toInt() ?: Int.MAX_VALUE),
        )
    }
    route("POST", "/api/external-approvals/{}/decide") {
        val approval = decide(find("external_approvals", params[0]), body)
        broadcast(JSONObject().put("kind", "external_approval_resolved").put("id", approval.getString("id")))
        approval
    }
    route("GET", "/api/notifications/ws") { socket(notificationSockets) { true } }
}

/** Adds [approval] to the store's external approvals and tells the notification sockets. */
fun StubServer.addExternalApproval(approval: JSONObject) = synchronized(store) {
    add("external_approvals", approval)
    broadcast(JSONObject().put("kind", "external_approval").put("approval", approval))
}

// An elevation request with the names of its project and workspace.
private fun StubServer.elevationView(request: JSONObject): JSONObject = request.copy()
    .put("project_name", findOrNull("projects", request.optString("project_id"))?.optString("name") ?: "")
    .put("workspace_title", findOrNull("workspaces", request.optString("workspace_id"))?.optString("title") ?: "")

// A pending request takes the decision; a decided one answers 409 with its status.
private fun StubServer.decide(item: JSONObject, body: JSONObject): JSONObject {
    when (val status = item.optString("status")) {
        "pending" -> Unit
        "timeout" -> fail(409, "timed out")
        else -> fail(409, "already $status")
    }
    val status = when (body.optString("decision")) {
        "approve" -> "approved"
        "deny" -> "denied"
        else -> fail(400, "decision must be approve or deny")
    }
    return item.put("status", status).put("decided_at", now()).put("decided_via", "mobile")
        .put("decision_note", body.optString("note"))
}
