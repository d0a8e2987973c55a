// A stand-in of the Belvovik server for tests and local runs (not the real server): projects,
// workspaces, jobs (with the job socket) and uploads.
package dev.belvovik.stub

import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** The job statuses of a turn still going; any other ends it. */
internal val LIVE_STATUSES = setOf("queued", "running")

internal fun StubServer.projectRoutes() {
    route("GET", "/api/projects") { list("projects") }
    route("POST", "/api/projects") {
        add(
            "projects",
            JSONObject().put("id", newId("p")).put("name", body.optString("name")).put("description", "")
                .put("context", body.optString("context")).put("icon", "").put("icon_url", JSONObject.NULL)
                .put("is_system", false).put("created_at", now()),
        )
    }
    route("PATCH", "/api/projects/{}") { find("projects", params[0]).update(body, "name", "context") }
    route("DELETE", "/api/projects/{}") {
        remove("projects", params[0])
        JSONObject()
    }

    route("GET", "/api/workspaces") { list("workspaces") }
    route("GET", "/api/workspaces/{}") { find("workspaces", params[0]) }
    route("GET", "/api/projects/{}/workspaces") { ofProject("workspaces", params[0]) }
    route("POST", "/api/projects/{}/workspaces") {
        find("projects", params[0])
        add("workspaces", newWorkspace(body.optString("title")).put("project_id", params[0]).putOpt("work_item_id", body.text("work_item_id")))
    }
    route("GET", "/api/projects/{}/active-jobs") {
        workspaceIds(params[0]) { ws -> objects("jobs").any { it.optString("workspace_id") == ws && it.optString("status") in LIVE_STATUSES } }
    }
    route("GET", "/api/projects/{}/waiting-workspaces") {
        workspaceIds(params[0]) { ws -> objects("elevation_requests").any { it.optString("workspace_id") == ws && it.optString("status") == "pending" } }
    }

    route("GET", "/api/workspaces/{}/jobs") {
        JSONArray(objects("jobs").filter { it.optString("workspace_id") == params[0] }.sortedBy { it.optString("created_at") })
    }
    route("POST", "/api/workspaces/{}/jobs") { startJob(find("workspaces", params[0]), body.optString("prompt")) }
    route("POST", "/api/jobs/{}/cancel") {
        val job = find("jobs", params[0])
        if (job.optString("status") in LIVE_STATUSES) setJobStatus(job, "cancelled")
        job
    }
    // The job socket replays the log, then the status; a live job's socket stays open for the rest.
    route("GET", "/api/jobs/{}/ws") {
        val job = find("jobs", params[0])
        socket(jobSockets.getOrPut(params[0]) { mutableListOf() }) { ws ->
            val logs = job.getJSONArray("logs")
            for (i in 0 until logs.length()) ws.send(logs.getJSONObject(i).copy().put("type", "log").toString())
            ws.send(JSONObject().put("type", "status").put("status", job.optString("status")).toString())
            (job.optString("status") in LIVE_STATUSES).also { live -> if (!live) ws.close(1000, null) }
        }
    }

    route("POST", "/api/projects/{}/uploads") { upload(this, "project_id", find("projects", params[0])) }
    route("POST", "/api/ideas/{}/uploads") { upload(this, "idea_id", find("ideas", params[0])) }
    route("DELETE", "/api/uploads/{}") {
        remove("uploads", params[0])
        JSONObject()
    }
    route("GET", "/api/uploads/{}/download") {
        val upload = find("uploads", params[0])
        MockResponse().setHeader("Content-Type", upload.optString("content_type"))
            .setBody(Buffer().write(Base64.getDecoder().decode(upload.getString("data"))))
    }
}

internal fun StubServer.newWorkspace(title: String): JSONObject = JSONObject().put("id", newId("w")).put("title", title)
    .put("owner_name", store.optString("user")).put("status", "open").put("created_at", now()).put("updated_at", now())
    .put("hidden", false).put("archived", false)

private fun StubServer.workspaceIds(projectId: String, test: (String) -> Boolean) = JSONArray(
    objects("workspaces").filter { it.optString("project_id") == projectId && test(it.getString("id")) }
        .map { JSONObject().put("workspace_id", it.getString("id")) },
)

/**
 * A new job in [workspace]: queued, then running, then one message echoing [prompt], then done,
 * [StubServer.jobDelayMs] apart. A prompt with "keep running" stays running until cancelled.
 */
internal fun StubServer.startJob(workspace: JSONObject, prompt: String): JSONObject {
    val job = add(
        "jobs",
        JSONObject().put("id", newId("j")).put("workspace_id", workspace.getString("id")).put("status", "queued")
            .put("prompt", prompt).put("created_at", now()).put("logs", JSONArray()),
    )
    workspace.put("updated_at", now())
    later(job) {
        setJobStatus(job, "running")
        later(job) {
            addLog(job, "message", "Received: $prompt")
            if ("keep running" !in prompt) later(job) { setJobStatus(job, "done") }
        }
    }
    return job
}

// Runs [step] after the job delay, under the store's lock, while [job] is still live.
private fun StubServer.later(job: JSONObject, step: () -> Unit) {
    scheduler.schedule(
        { synchronized(store) { if (job.optString("status") in LIVE_STATUSES) step() } },
        jobDelayMs,
        TimeUnit.MILLISECONDS,
    )
}

internal fun StubServer.addLog(job: JSONObject, kind: String, text: String) {
    val logs = job.getJSONArray("logs")
    val line = JSONObject().put("id", "l${logs.length() + 1}").put("kind", kind).put("text", text).put("ts", now())
    logs.put(line)
    jobSockets[job.getString("id")]?.forEach { it.send(line.copy().put("type", "log").toString()) }
}

/** Moves [job] to [status] and tells its sockets; an ended job's sockets close. */
internal fun StubServer.setJobStatus(job: JSONObject, status: String) {
    job.put("status", status)
    val sockets = jobSockets[job.getString("id")].orEmpty().toList()
    sockets.forEach { it.send(JSONObject().put("type", "status").put("status", status).toString()) }
    if (status !in LIVE_STATUSES) {
        job.put("finished_at", now())
        sockets.forEach { it.close(1000, null) }
    }
}

// Keeps the multipart request's `file` part in the store (its bytes as base64 under "data").
private fun StubServer.upload(call: Call, ownerKey: String, owner: JSONObject): JSONObject {
    val boundary = call.request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary") ?: fail(400, "not multipart")
    MultipartReader(call.request.body, boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            if ("name=\"file\"" !in disposition) continue
            val bytes = part.body.readByteArray()
            val upload = add(
                "uploads",
                JSONObject().put("id", newId("u")).put(ownerKey, owner.getString("id"))
                    .put("filename", Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "file")
                    .put("content_type", part.headers["Content-Type"] ?: "application/octet-stream")
                    .put("size", bytes.size).put("created_at", now())
                    .put("data", Base64.getEncoder().encodeToString(bytes)),
            )
            return upload.copy().apply { remove("data") }
        }
    }
    fail(400, "no file part")
}
