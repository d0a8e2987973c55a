// A stand-in of the Belvovik server for tests and local runs (not the real server): the dashboard,
// usage, plan usage, credit balances, mobile apps, restart and sudo.
package dev.belvovik.stub

import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.systemRoutes() {
    route("GET", "/api/dashboard") { dashboard() }
    // The whole answer is summed from the usage records (one per day and agent, with its model,
    // project and session count) inside the asked window.
    route("GET", "/api/usage") {
        val days = query("days")?.toInt() ?: 30
        val since = java.time.LocalDate.now().minusDays(days - 1L).toString()
        val records = objects("usage").filter { it.getString("date") >= since }
        fun sum(rows: List<JSONObject>) = JSONObject().put("tokens", rows.sumOf { it.getLong("tokens") })
            .put("cost", Math.round(rows.sumOf { it.getDouble("cost") } * 100) / 100.0)
            .put("session_count", rows.sumOf { it.getInt("sessions") })
        // One entry per value of [field], named under [key], most tokens first.
        fun by(rows: List<JSONObject>, field: String, key: String = field) = JSONArray(
            rows.groupBy { it.getString(field) }.map { (name, group) -> sum(group).put(key, name) }
                .sortedByDescending { it.getLong("tokens") },
        )
        JSONObject().put("totals", sum(records).put("days", days))
            .put("daily", JSONArray(records.groupBy { it.getString("date") }.toSortedMap().map { (date, rows) -> sum(rows).put("date", date) }))
            .put("models", by(records, "model"))
            .put("agents", by(records, "agent"))
            .apply {
                records.groupBy { it.getString("agent") }.forEach { (agent, rows) ->
                    put(agent, JSONObject().put("totals", sum(rows)).put("models", by(rows, "model")).put("projects", by(rows, "project", "name")))
                }
            }
    }
    route("GET", "/api/plan-usage") { store.getJSONObject("plan_usage").getJSONObject("claude") }
    route("GET", "/api/codex-plan-usage") { store.getJSONObject("plan_usage").getJSONObject("codex") }
    route("GET", "/api/gemini-plan-usage") { store.getJSONObject("plan_usage").getJSONObject("gemini") }
    route("GET", "/api/credit-balances") { JSONObject().put("providers", list("credit_balances")) }

    // Download links point at this server, at the address the app called it by.
    route("GET", "/api/mobile-apps") {
        val apps = objects("mobile_apps").let { apps ->
            if (query("latest_only") != "true") apps
            else apps.groupBy { it.optString("package_name") }.values.map { v -> v.maxBy { it.optLong("version_code") } }
        }
        val base = "http://" + request.getHeader("Host")
        JSONArray(
            apps.map { app ->
                app.copy().put("project_name", findOrNull("projects", app.optString("project_id"))?.optString("name") ?: "")
                    .put("size_bytes", File(app.getString("file")).length())
                    .put("download_url", base + app.optString("download_url"))
                    .put("download_hostname_url", base + app.optString("download_hostname_url"))
                    .apply { remove("file") }
            },
        )
    }
    route("GET", "/api/mobile-apps/{}/download") {
        val file = File(find("mobile_apps", params[0]).getString("file"))
        MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(file.readBytes()))
    }

    route("GET", "/api/system/restart-pending") { restartStatus() }
    route("POST", "/api/system/restart") {
        store.getJSONObject("restart").put("pending", JSONObject().put("reason", body.optString("reason")).put("requested_by", "user"))
        restartStatus()
    }
    route("POST", "/api/system/restart/confirm") {
        val restart = store.getJSONObject("restart")
        if (!((restart.remove("pending") != null) or (restart.remove("deferred") != null))) fail(409, "no restart pending")
        JSONObject().put("restarting", true)
    }
    route("POST", "/api/system/restart/dismiss") {
        store.getJSONObject("restart").remove("pending")
        restartStatus()
    }

    route("GET", "/api/system/sudo-status") { sudoStatus() }
    route("POST", "/api/system/sudo-unlock") {
        val sudo = store.getJSONObject("sudo")
        if (body.optString("password") != sudo.getString("password")) fail(403, "wrong sudo password")
        sudo.put("unlocked_until", System.currentTimeMillis() + sudo.optLong("ttl_seconds", 900) * 1000)
        sudoStatus()
    }
    route("POST", "/api/system/sudo-lock") {
        store.getJSONObject("sudo").put("unlocked_until", 0)
        sudoStatus()
    }
}

// Counted from the store: projects, live jobs, pending elevation requests, open work items, apps.
private fun StubServer.dashboard(): JSONObject {
    val active = objects("jobs").filter { it.optString("status") in LIVE_STATUSES }
    val waiting = objects("elevation_requests").filter { it.optString("status") == "pending" }
    val items = objects("work_items")
    val totals = JSONObject().put("project_count", list("projects").length()).put("active_job_count", active.size)
        .put("waiting_job_count", waiting.size).put("open_task_count", items.count { it.optString("status") != "done" })
        .put("local_app_count", objects("mobile_apps").map { it.optString("package_name") }.distinct().size)
    val activeJobs = active.map { job ->
        place(job.optString("workspace_id")).put("job_id", job.getString("id")).put("prompt", job.optString("prompt"))
            .put("status", job.optString("status"))
    }
    val waitingJobs = waiting.map { r ->
        place(r.optString("workspace_id")).put("request_id", r.getString("id")).put("action", r.optString("action"))
            .put("risk", r.optString("risk")).put("requested_at", r.optString("requested_at"))
    }
    val projects = objects("projects").map { p ->
        val id = p.getString("id")
        val workspaces = objects("workspaces").filter { it.optString("project_id") == id }
        val projectItems = items.filter { it.optString("project_id") == id }
        JSONObject().put("id", id).put("workspace_count", workspaces.size)
            .put("open_task_count", projectItems.count { it.optString("status") != "done" })
            .put("done_task_count", projectItems.count { it.optString("status") == "done" })
            .put("last_activity", (workspaces.map { it.optString("updated_at") } + p.optString("created_at")).max())
    }
    return JSONObject().put("totals", totals).put("active_jobs", JSONArray(activeJobs))
        .put("waiting_jobs", JSONArray(waitingJobs)).put("projects", JSONArray(projects))
}

// A workspace's id and title with the name of its project or idea.
private fun StubServer.place(workspaceId: String): JSONObject {
    val workspace = findOrNull("workspaces", workspaceId) ?: JSONObject()
    return JSONObject().put("workspace_id", workspaceId).put("workspace_title", workspace.optString("title"))
        .put("project_name", findOrNull("projects", workspace.optString("project_id"))?.optString("name") ?: "")
        .put("idea_name", findOrNull("ideas", workspace.optString("idea_id"))?.optString("name") ?: "")
}

private fun StubServer.restartStatus(): JSONObject {
    val restart = store.getJSONObject("restart")
    val pending = restart.optJSONObject("pending")
    val deferred = restart.optJSONObject("deferred")?.copy()
        ?.put("active_jobs", objects("jobs").count { it.optString("status") in LIVE_STATUSES })
    val count = (if (pending != null) 1 else 0) + (deferred?.optJSONArray("reasons")?.length() ?: 0)
    return JSONObject().put("needs_restart", count > 0).put("reason_count", count).putOpt("pending", pending).putOpt("deferred", deferred)
}

private fun StubServer.sudoStatus(): JSONObject {
    val sudo = store.getJSONObject("sudo")
    val left = maxOf(0L, (sudo.optLong("unlocked_until") - System.currentTimeMillis()) / 1000)
    return JSONObject().put("unlocked", left > 0).put("expires_in", left).put("ttl_seconds", sudo.optLong("ttl_seconds", 900))
}
