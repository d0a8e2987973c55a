/*
 * Wraps an authenticated REST API behind suspend functions that run blocking OkHttp calls on the
 * IO dispatcher. Every request, including downloads and reachability probes, carries the same
 * bearer token. The JSON calls go through get, post, patch or delete, which build the URL, attach
 * the header and hand the response to jsonOrThrow. The typed wrappers only choose a path, turn
 * arguments into query or body fields and cast the result. Downloads, the LAN probe and work-item
 * drafting derive short-lived clients from the shared one so that each can use its own timeouts.
 */
package dev.belvovik.mobile.network

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** HTTP client for the API, authenticated with a bearer token; also hands out job sockets. */
class ApiClient(baseUrl: String, private val token: String) {

    val baseUrl: String = baseUrl.trimEnd('/')

    /**
     * Shared client with the default timeouts. The per-call variants below come from newBuilder,
     * which in OkHttp shares this client's connection pool and dispatcher but overrides only the
     * timeouts.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Same value that requestBuilder, downloadAbsolute and isReachable put in the Authorization
     * header.
     */
    val authorizationHeader: String get() = "Bearer $token"

    /**
     * Plain concatenation with no parsing or query encoding, unlike url().
     */
    fun absoluteUrl(path: String): String = "$baseUrl$path"

    /**
     * Parses the full URL, so a malformed base URL or path throws IllegalArgumentException from
     * toHttpUrl. Null parameter values are dropped rather than sent empty, so project_id "p1" with
     * status null yields only "?project_id=p1"; OkHttp percent-encodes the values it adds.
     */
    private fun url(path: String, params: Map<String, String?> = emptyMap()): String {
        val builder = "$baseUrl$path".toHttpUrl().newBuilder()
        params.forEach { (k, v) -> if (v != null) builder.addQueryParameter(k, v) }
        return builder.build().toString()
    }

    private fun requestBuilder(path: String, params: Map<String, String?> = emptyMap()): Request.Builder =
        Request.Builder().url(url(path, params)).header("Authorization", "Bearer $token")

    /** GET JSON. Returns a JSONObject or JSONArray depending on the endpoint. */
    suspend fun get(path: String, params: Map<String, String?> = emptyMap()): Any? = withContext(Dispatchers.IO) {
        // Runs the blocking execute on Dispatchers.IO. The typed wrappers cast this result, so a
        // JSON shape other than the one they expect fails at their cast and not here.
        val request = requestBuilder(path, params).get().build()
        jsonOrThrow(client.newCall(request).execute())
    }

    /** POST JSON (fields map to a JSON body). */
    suspend fun post(path: String, jsonFields: Map<String, Any?> = emptyMap()): Any? = withContext(Dispatchers.IO) {
        // With no fields the request still sends a body, built by jsonBody from the empty map.
        val request = requestBuilder(path).post(jsonBody(jsonFields)).build()
        jsonOrThrow(client.newCall(request).execute())
    }

    /** PATCH JSON (fields map to a JSON body). */
    suspend fun patch(path: String, jsonFields: Map<String, Any?> = emptyMap()): Any? = withContext(Dispatchers.IO) {
        val request = requestBuilder(path).patch(jsonBody(jsonFields)).build()
        jsonOrThrow(client.newCall(request).execute())
    }

    /** DELETE; the response body is discarded. */
    suspend fun delete(path: String) = withContext(Dispatchers.IO) {
        // The response is still run through jsonOrThrow so that an error status surfaces in the
        // same way as for the other verbs.
        val request = requestBuilder(path).delete().build()
        jsonOrThrow(client.newCall(request).execute())
        // Returning Unit explicitly makes withContext yield Unit instead of whatever jsonOrThrow
        // produced.
        Unit
    }

    /** Streams a GET response body into a caller-provided stream. */
    suspend fun download(path: String, out: java.io.OutputStream, onProgress: (Long, Long) -> Unit = { _, _ -> }) {
        // Resolves the relative path with url() but no query parameters, then takes the
        // absolute-URL path.
        downloadAbsolute(url(path), out, onProgress)
    }

    /** GET a binary response from an absolute URL and stream it into [out]. */
    suspend fun downloadAbsolute(
        url: String,
        out: java.io.OutputStream,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ) = withContext(Dispatchers.IO) {
        // Large bodies can stall between chunks for longer than the default 15 s, so downloads get
        // a 60 s read timeout.
        val downloadClient = client.newBuilder().readTimeout(60, TimeUnit.SECONDS).build()
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer $token").get().build()
        downloadClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // When the status line carries no reason text, the message falls back to the code,
                // for example "HTTP 404".
                throw ApiError(response.message.ifBlank { "HTTP ${response.code}" }, response.code)
            }
            val body = response.body ?: throw ApiError("empty response", response.code)
            // OkHttp reports -1 when the length is unknown, and onProgress then receives -1 as its
            // total on every call.
            val total = body.contentLength()
            var done = 0L
            body.byteStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    // Cancellation is checked once per chunk. A read that is already blocked is
                    // not interrupted and runs until data arrives or the 60 s timeout fires. The
                    // caller's stream is written to but never closed here.
                    ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    done += read
                    // Receives the cumulative byte count, not the chunk size. Each read returns up
                    // to 65536 bytes, so a 150000-byte body produces at least three calls, the
                    // last one being (150000, 150000).
                    onProgress(done, total)
                }
            }
        }
    }

    /** Probe a URL for reachability. False on timeout, connection error, or non-2xx. */
    private suspend fun isReachable(url: String): Boolean = withContext(Dispatchers.IO) {
        // Short 1200 ms timeouts keep the LAN check from delaying the fallback download for long.
        val probeClient = client.newBuilder()
            .connectTimeout(1200, TimeUnit.MILLISECONDS)
            .readTimeout(1200, TimeUnit.MILLISECONDS)
            .build()
        // HEAD avoids transferring the body. A malformed URL throws IllegalArgumentException here,
        // and that exception is not caught below.
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer $token")
            .head()
            .build()
        try {
            // Non-2xx responses return false through isSuccessful. Timeouts and connection
            // failures are IOExceptions and also give false.
            probeClient.newCall(request).execute().use { it.isSuccessful }
        } catch (e: IOException) {
            false
        }
    }

    // ---- Typed convenience methods ----

    suspend fun dashboard(): JSONObject = get("/api/dashboard") as JSONObject

    /**
     * The day count is always sent as a query parameter, defaulting to "30".
     */
    suspend fun usage(days: Int = 30): JSONObject = get("/api/usage", mapOf("days" to days.toString())) as JSONObject

    suspend fun planUsage(): JSONObject = get("/api/plan-usage") as JSONObject

    suspend fun codexPlanUsage(): JSONObject = get("/api/codex-plan-usage") as JSONObject

    suspend fun geminiPlanUsage(): JSONObject = get("/api/gemini-plan-usage") as JSONObject

    suspend fun creditBalances(): JSONObject = get("/api/credit-balances") as JSONObject

    suspend fun listProjects(): JSONArray = get("/api/projects") as JSONArray

    /**
     * Fetches the whole project list and scans it linearly, returning the first entry whose id
     * matches. An empty list, or no match, ends in the 404 ApiError. An entry without an "id" key
     * makes getString throw a JSONException.
     */
    suspend fun getProject(projectId: String): JSONObject {
        val projects = listProjects()
        for (i in 0 until projects.length()) {
            val project = projects.getJSONObject(i)
            if (project.getString("id") == projectId) return project
        }
        throw ApiError("project not found", 404)
    }

    /**
     * The ID is interpolated into the path without encoding, and the same holds for the other
     * ID-based paths below.
     */
    suspend fun listWorkspaces(projectId: String): JSONArray = get("/api/projects/$projectId/workspaces") as JSONArray

    /** Workspaces with active jobs in the project. */
    suspend fun projectActiveJobs(projectId: String): JSONArray =
        get("/api/projects/$projectId/active-jobs") as JSONArray

    /** Waiting workspaces of the project. */
    suspend fun projectWaitingWorkspaces(projectId: String): JSONArray =
        get("/api/projects/$projectId/waiting-workspaces") as JSONArray

    /** Every workspace across all projects. */
    suspend fun listAllWorkspaces(): JSONArray = get("/api/workspaces") as JSONArray

    /** Detail for one workspace. */
    suspend fun getWorkspace(workspaceId: String): JSONObject = get("/api/workspaces/$workspaceId") as JSONObject

    /**
     * workItemId is put in the field map even when null, so its handling is left to jsonBody.
     */
    suspend fun createWorkspace(projectId: String, title: String, workItemId: String? = null): JSONObject =
        post("/api/projects/$projectId/workspaces", mapOf("title" to title, "work_item_id" to workItemId)) as JSONObject

    /** Job history for a workspace. */
    suspend fun listJobs(workspaceId: String): JSONArray = get("/api/workspaces/$workspaceId/jobs") as JSONArray

    /**
     * Returns the server's JSON for the submitted job; progress is streamed separately through
     * jobSocket().
     */
    suspend fun sendJob(workspaceId: String, prompt: String): JSONObject =
        post("/api/workspaces/$workspaceId/jobs", mapOf("prompt" to prompt)) as JSONObject

    /**
     * Posts an empty field map, so the job ID in the path is the only input.
     */
    suspend fun cancelJob(jobId: String): JSONObject = post("/api/jobs/$jobId/cancel") as JSONObject

    /** Uploads a file read from [openStream] to [path]; returns the JSON response. */
    suspend fun uploadFile(
        path: String,
        filename: String,
        mimeType: String,
        size: Long,
        openStream: () -> InputStream,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The progress callback is empty, so nothing here reports upload progress.
        val body = ProgressRequestBody(mimeType, size, openStream) { }
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", filename, body)
            .build()
        val request = requestBuilder(path).post(multipart).build()
        // Unlike get, post and patch, this call closes the response with use once it has been
        // parsed.
        client.newCall(request).execute().use { jsonOrThrow(it) as JSONObject }
    }

    /**
     * The two upload wrappers differ only in the path they target.
     */
    suspend fun uploadProjectFile(projectId: String, filename: String, mimeType: String, size: Long, openStream: () -> InputStream) =
        uploadFile("/api/projects/$projectId/uploads", filename, mimeType, size, openStream)

    suspend fun uploadIdeaFile(ideaId: String, filename: String, mimeType: String, size: Long, openStream: () -> InputStream) =
        uploadFile("/api/ideas/$ideaId/uploads", filename, mimeType, size, openStream)

    suspend fun deleteUpload(fileId: String) = delete("/api/uploads/$fileId")

    /**
     * Each call creates a new socket object from the trimmed base URL and the raw token, and the
     * caller owns its lifecycle.
     */
    fun jobSocket(): JobSocket = JobSocket(baseUrl, token)

    // ---- Projects ----

    suspend fun createProject(name: String, context: String = ""): JSONObject =
        post("/api/projects", mapOf("name" to name, "context" to context)) as JSONObject

    /**
     * Both fields are always sent, so leaving out context sends an empty string.
     */
    suspend fun updateProject(projectId: String, name: String, context: String = ""): JSONObject =
        patch("/api/projects/$projectId", mapOf("name" to name, "context" to context)) as JSONObject

    suspend fun deleteProject(projectId: String) = delete("/api/projects/$projectId")

    suspend fun listWorkItems(projectId: String): JSONArray = get("/api/projects/$projectId/work-items") as JSONArray

    suspend fun createWorkItem(
        projectId: String,
        title: String,
        kind: String = "feature",
        description: String = "",
        priority: String = "medium",
        impact: String = "medium",
    ): JSONObject = post(
        "/api/projects/$projectId/work-items",
        mapOf(
            "title" to title,
            "kind" to kind,
            "description" to description,
            "priority" to priority,
            "impact" to impact,
        ),
    ) as JSONObject

    /** Posts a free-form brief to the work-item draft endpoint and returns the resulting JSON. */
    suspend fun draftWorkItem(projectId: String, brief: String): JSONObject = withContext(Dispatchers.IO) {
        // Uses a longer read timeout than the default client.
        val draftClient = client.newBuilder().readTimeout(100, TimeUnit.SECONDS).build()
        // A 100 s read timeout applies to this call alone, derived like the download client.
        val request = requestBuilder("/api/projects/$projectId/work-items/draft")
            .post(jsonBody(mapOf("brief" to brief)))
            .build()
        jsonOrThrow(draftClient.newCall(request).execute()) as JSONObject
    }

    /**
     * Unlike createWorkItem, every field except impact is required, and a null impact is still
     * placed in the body map.
     */
    suspend fun updateWorkItem(
        itemId: String,
        title: String,
        kind: String,
        description: String,
        priority: String,
        impact: String? = null,
    ): JSONObject =
        patch(
            "/api/work-items/$itemId",
            mapOf("title" to title, "kind" to kind, "description" to description, "priority" to priority, "impact" to impact),
        ) as JSONObject

    suspend fun deleteWorkItem(itemId: String) = delete("/api/work-items/$itemId")

    suspend fun listMilestones(projectId: String): JSONArray = get("/api/projects/$projectId/milestones") as JSONArray

    suspend fun createMilestone(
        projectId: String,
        name: String,
        description: String = "",
        dueDate: String? = null,
    ): JSONObject = post(
        "/api/projects/$projectId/milestones",
        mapOf("name" to name, "description" to description, "due_date" to dueDate),
    ) as JSONObject

    suspend fun listProjectNotes(projectId: String): JSONArray = get("/api/projects/$projectId/notes") as JSONArray

    suspend fun createProjectNote(projectId: String, title: String, body: String): JSONObject =
        post("/api/projects/$projectId/notes", mapOf("title" to title, "body" to body)) as JSONObject

    // ---- Ideas ----

    suspend fun listIdeas(): JSONArray = get("/api/ideas") as JSONArray

    suspend fun createIdea(name: String, context: String = ""): JSONObject =
        post("/api/ideas", mapOf("name" to name, "context" to context)) as JSONObject

    suspend fun updateIdea(ideaId: String, name: String, context: String, defaultAgent: String): JSONObject =
        patch("/api/ideas/$ideaId", mapOf("name" to name, "context" to context, "default_agent" to defaultAgent)) as JSONObject

    suspend fun deleteIdea(ideaId: String) = delete("/api/ideas/$ideaId")

    suspend fun generateIdeaDossier(ideaId: String): JSONObject = post("/api/ideas/$ideaId/generate-dossier") as JSONObject

    /**
     * The Boolean is sent as the string mode, "agent" when true and "manual" when false.
     */
    suspend fun promoteIdeaToProject(ideaId: String, name: String, agentPlan: Boolean): JSONObject =
        post("/api/ideas/$ideaId/promote-to-project", mapOf("name" to name, "mode" to if (agentPlan) "agent" else "manual")) as JSONObject

    suspend fun promoteIdeaToWorkItem(
        ideaId: String,
        projectId: String,
        title: String,
        description: String,
        kind: String,
        launch: Boolean,
    ): JSONObject = post(
        "/api/ideas/$ideaId/promote-to-work-items",
        mapOf(
            "project_id" to projectId,
            "title" to title,
            "description" to description,
            "kind" to kind,
            "launch" to launch,
        ),
    ) as JSONObject

    /**
     * Lists workspaces attached to an idea; createIdeaWorkspace adds one, with an optional agent.
     */
    suspend fun listIdeaWorkspaces(ideaId: String): JSONArray = get("/api/ideas/$ideaId/workspaces") as JSONArray

    suspend fun createIdeaWorkspace(ideaId: String, title: String, agent: String? = null): JSONObject =
        post("/api/ideas/$ideaId/workspaces", mapOf("title" to title, "agent" to agent)) as JSONObject

    // ---- Elevation requests ----

    suspend fun listElevationRequests(
        projectId: String? = null,
        status: String? = null,
        workspaceId: String? = null,
    ): JSONArray =
        get(
            "/api/elevation-requests",
            mapOf("project_id" to projectId, "status" to status, "workspace_id" to workspaceId),
        ) as JSONArray

    /**
     * Fetches a single request; the list call above filters by any non-null combination of
     * project, status and workspace.
     */
    suspend fun getElevationRequest(requestId: String): JSONObject =
        get("/api/elevation-requests/$requestId") as JSONObject

    /**
     * decision and note are sent as given, with note defaulting to an empty string.
     */
    suspend fun decideElevationRequest(requestId: String, decision: String, note: String = ""): JSONObject =
        post("/api/elevation-requests/$requestId/decide", mapOf("decision" to decision, "note" to note)) as JSONObject

    // ---- External approvals ----

    suspend fun listExternalApprovals(status: String? = null, limit: Int? = null): JSONArray =
        get(
            "/api/external-approvals",
            mapOf("status" to status, "limit" to limit?.toString()),
        ) as JSONArray

    /**
     * Same body shape as decideElevationRequest. In the list call, a null limit is omitted rather
     * than sent.
     */
    suspend fun decideExternalApproval(approvalId: String, decision: String, note: String = ""): JSONObject =
        post("/api/external-approvals/$approvalId/decide", mapOf("decision" to decision, "note" to note)) as JSONObject

    // ---- Mobile apps ----

    suspend fun listMobileApps(latestOnly: Boolean = false): JSONArray =
        get("/api/mobile-apps", mapOf("latest_only" to latestOnly.toString())) as JSONArray

    /** Downloads from `lanUrl` when it answers a short reachability probe,
     *  otherwise from `hostnameUrl`. A blank `lanUrl` skips the probe. */
    suspend fun downloadMobileApp(
        lanUrl: String,
        hostnameUrl: String,
        out: java.io.OutputStream,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ) {
        // The && short-circuits, so a blank lanUrl never triggers a probe. The probe runs only
        // once: if the LAN download then fails, the error propagates and hostnameUrl is not tried.
        val target = if (lanUrl.isNotBlank() && isReachable(lanUrl)) lanUrl else hostnameUrl
        downloadAbsolute(target, out, onProgress)
    }

    // ---- System ----

    suspend fun restartPending(): JSONObject = get("/api/system/restart-pending") as JSONObject

    /**
     * The reason is sent in the body; confirmRestart and dismissRestart post no fields.
     */
    suspend fun requestRestart(reason: String): JSONObject =
        post("/api/system/restart", mapOf("reason" to reason)) as JSONObject

    suspend fun confirmRestart(): JSONObject = post("/api/system/restart/confirm") as JSONObject

    suspend fun dismissRestart(): JSONObject = post("/api/system/restart/dismiss") as JSONObject

    suspend fun sudoStatus(): JSONObject = get("/api/system/sudo-status") as JSONObject

    /**
     * The password is sent in the JSON body of a POST, not in the URL.
     */
    suspend fun sudoUnlock(password: String): JSONObject =
        post("/api/system/sudo-unlock", mapOf("password" to password)) as JSONObject

    suspend fun sudoLock(): JSONObject = post("/api/system/sudo-lock") as JSONObject
}
