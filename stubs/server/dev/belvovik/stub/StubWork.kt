// A stand-in of the Belvovik server for tests and local runs (not the real server): work items,
// milestones, notes and ideas.
package dev.belvovik.stub

import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.workRoutes() {
    route("GET", "/api/projects/{}/work-items") { ofProject("work_items", params[0]) }
    route("POST", "/api/projects/{}/work-items") { addWorkItem(find("projects", params[0]), body) }
    // The real server has an agent write the draft; here the brief's first line becomes the title.
    route("POST", "/api/projects/{}/work-items/draft") {
        val brief = body.optString("brief").trim()
        addWorkItem(find("projects", params[0]), JSONObject().put("title", brief.lineSequence().first().take(80)).put("description", brief))
    }
    route("PATCH", "/api/work-items/{}") {
        find("work_items", params[0]).update(body, "title", "kind", "description", "priority", "impact").put("updated_at", now())
    }
    route("DELETE", "/api/work-items/{}") {
        remove("work_items", params[0])
        JSONObject()
    }
    route("GET", "/api/projects/{}/milestones") { ofProject("milestones", params[0]) }
    route("POST", "/api/projects/{}/milestones") {
        add(
            "milestones",
            JSONObject().put("id", newId("m")).put("project_id", find("projects", params[0]).getString("id"))
                .put("name", body.optString("name")).put("description", body.optString("description"))
                .put("due_date", body.text("due_date") ?: JSONObject.NULL),
        )
    }
    route("GET", "/api/projects/{}/notes") { ofProject("notes", params[0]) }
    route("POST", "/api/projects/{}/notes") {
        add(
            "notes",
            JSONObject().put("id", newId("n")).put("project_id", find("projects", params[0]).getString("id"))
                .put("title", body.optString("title")).put("body", body.optString("body")).put("updated_at", now()),
        )
    }

    route("GET", "/api/ideas") { list("ideas") }
    route("POST", "/api/ideas") {
        add(
            "ideas",
            JSONObject().put("id", newId("i")).put("name", body.optString("name")).put("context", body.optString("context"))
                .put("default_agent", "claude").put("diagram", "").put("dossier", "").put("dossier_updated_at", "")
                .put("promoted_project_id", "").put("created_at", now()),
        )
    }
    route("PATCH", "/api/ideas/{}") { find("ideas", params[0]).update(body, "name", "context", "default_agent") }
    route("DELETE", "/api/ideas/{}") {
        remove("ideas", params[0])
        JSONObject()
    }
    route("GET", "/api/ideas/{}/workspaces") {
        JSONArray(objects("workspaces").filter { it.optString("idea_id") == params[0] })
    }
    route("POST", "/api/ideas/{}/workspaces") {
        val idea = find("ideas", params[0])
        add("workspaces", newWorkspace(body.optString("title")).put("idea_id", idea.getString("id"))
            .put("agent", body.text("agent") ?: idea.optString("default_agent")))
    }
    // The dossier is written by a job in the idea's first workspace (a new "Feedback" one if none).
    route("POST", "/api/ideas/{}/generate-dossier") {
        val idea = find("ideas", params[0])
        val workspace = objects("workspaces").firstOrNull { it.optString("idea_id") == idea.getString("id") }
            ?: add("workspaces", newWorkspace("Feedback").put("idea_id", idea.getString("id")))
        startJob(workspace, "Write the dossier for this idea.")
        val summary = listOf("# " + idea.optString("name"), idea.optString("context")).filter { it.isNotBlank() }
        idea.put("dossier", summary.joinToString("\n\n") + "\n\n## Open questions\n- Who uses it first?")
            .put("dossier_updated_at", now())
    }
    route("POST", "/api/ideas/{}/promote-to-project") {
        val idea = find("ideas", params[0])
        val project = add(
            "projects",
            JSONObject().put("id", newId("p")).put("name", body.optString("name")).put("description", "")
                .put("context", idea.optString("context")).put("icon", "").put("icon_url", JSONObject.NULL)
                .put("is_system", false).put("created_at", now()),
        )
        idea.put("promoted_project_id", project.getString("id"))
        if (body.optString("mode") == "agent") {
            val workspace = add("workspaces", newWorkspace("Plan ${project.optString("name")}").put("project_id", project.getString("id")))
            startJob(workspace, "Plan the milestones and work items for this project.")
        }
        JSONObject().put("project", project).put("idea", idea)
    }
    route("POST", "/api/ideas/{}/promote-to-work-items") {
        find("ideas", params[0])
        val project = find("projects", body.optString("project_id"))
        val item = addWorkItem(project, body)
        val answer = JSONObject().put("work_item", item)
        if (body.optBoolean("launch")) {
            val workspace = add("workspaces", newWorkspace(item.optString("title")).put("project_id", project.getString("id"))
                .put("work_item_id", item.getString("id")))
            startJob(workspace, item.optString("description").ifBlank { item.optString("title") })
            answer.put("workspace", workspace)
        }
        answer
    }
}

private fun StubServer.addWorkItem(project: JSONObject, fields: JSONObject): JSONObject = add(
    "work_items",
    JSONObject().put("id", newId("wi")).put("project_id", project.getString("id")).put("kind", "feature")
        .put("description", "").put("status", "open").put("priority", "medium").put("impact", "medium")
        .put("created_at", now()).put("updated_at", now()).put("milestone_id", JSONObject.NULL)
        .update(fields, "title", "kind", "description", "priority", "impact"),
)
