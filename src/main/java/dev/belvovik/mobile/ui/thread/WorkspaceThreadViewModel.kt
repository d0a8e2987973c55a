package dev.belvovik.mobile.ui.thread

import android.content.Context
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.notifications.ElevationNotifications
import dev.belvovik.mobile.notifications.LiveConnection
import dev.belvovik.mobile.ui.elevation.ElevationRequestUi
import dev.belvovik.mobile.ui.elevation.toElevationRequest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

internal val ACTIVE_STATUSES = setOf("queued", "running")

private fun String?.orNull(): String? = if (this == null || this.isBlank()) null else this

internal fun promptEntriesFor(job: JSONObject): List<ThreadEntry> {
  val jobId = job.getString("id")
  val out = mutableListOf<ThreadEntry>()
  // The system note is placed before the prompt, and its "-note" suffix keeps its id distinct from
  // the prompt's.
  job.stringOrNull("system_note")?.let { note ->
    out.add(
      ThreadEntry.Note(
        id = "$jobId-note",
        text = note,
        kind = "system",
        ts = job.optString("created_at", ""),
      ),
    )
  }
  out.add(
    ThreadEntry.UserMessage(
      id = "$jobId-prompt",
      text = job.optString("prompt", ""),
      ts = job.optString("created_at", ""),
    ),
  )
  return out
}

/**
 * Maps a single log line to a thread entry; lines without an id fall back to their index.
 */
internal fun logLineEntry(jobId: String, line: JSONObject, fallbackIndex: Int): ThreadEntry {
  val kind = line.optString("kind", "info")
  val text = line.optString("text", "")
  val ts = line.optString("ts", "")
  val id = "$jobId-log-" + if (line.isNull("id")) "idx$fallbackIndex" else line.optString("id")
  return when (kind) {
    "message" -> ThreadEntry.AgentMessage(id, text, ts)
    "error" -> ThreadEntry.ErrorNote(id, text, ts)
    else -> ThreadEntry.Note(id, text, kind, ts)
  }
}

/**
 * Convert a job JSON object into chronological thread entries: prompt entries, log entries,
 * and the error of a failed job.
 */
internal fun toEntries(job: JSONObject): List<ThreadEntry> {
  val jobId = job.getString("id")
  val out = mutableListOf<ThreadEntry>()

  out.addAll(promptEntriesFor(job))

  val logs = job.optJSONArray("logs") ?: JSONArray()
  for (i in 0 until logs.length()) {
    out.add(logLineEntry(jobId, logs.getJSONObject(i), i))
  }

  // An error entry is only added for failed jobs and goes after all log lines.
  if (job.optString("status") == "failed") {
    job.stringOrNull("error")?.let { msg ->
      out.add(
        ThreadEntry.ErrorNote(
          id = "$jobId-error",
          text = msg,
          ts = job.optString("finished_at", ""),
        ),
      )
    }
  }

  return out
}

/**
 * Missing, JSON null and blank values all give null, so no empty note or error entry is produced.
 */
private fun JSONObject.stringOrNull(key: String): String? =
  if (isNull(key)) null else optString(key, "").orNull()

/**
 * Returns the first active (`queued` / `running`) job in the list, or null if there is none.
 */
internal fun findActiveJob(jobs: JSONArray): JSONObject? {
  for (i in 0 until jobs.length()) {
    val job = jobs.getJSONObject(i)
    // Returns the first match in array order, so the order of jobs decides which job counts as
    // active.
    if (job.optString("status") in ACTIVE_STATUSES) return job
  }
  return null
}

/**
 * One workspace's thread: the persisted turn history plus, while a turn is in flight, its live
 * log. Loads the jobs list, attaches the socket to the one active job, and shows the entries as
 * `committed history + live log`.
 */
class WorkspaceThreadViewModel(
    private val apiClient: ApiClient,
    // Used by the attachment uploader and to clear elevation notifications.
    private val appContext: Context,
    private val workspaceId: String,
) : ViewModel() {

    private val _state = MutableStateFlow(WorkspaceThreadUiState())
    val state: StateFlow<WorkspaceThreadUiState> = _state

    private val socket = apiClient.jobSocket()
    private val liveEntries = mutableListOf<ThreadEntry>()
    private var historyEntries: List<ThreadEntry> = emptyList()
    private var liveJobId: String? = null

    // Composer uploads go to the workspace's idea when it has one, otherwise to its project;
    // until the workspace has loaded, an upload fails with a message.
    private var ideaId: String = ""
    private val uploader = AttachmentUploader(apiClient, appContext, viewModelScope) { name, mime, size, open ->
        val projectId = _state.value.projectId
        // The idea and project are read when the upload runs, so uploads started after loading
        // pick up the loaded workspace.
        if (ideaId.isNotBlank()) {
            apiClient.uploadIdeaFile(ideaId, name, mime, size, open)
        } else if (projectId.isNotBlank()) {
            apiClient.uploadProjectFile(projectId, name, mime, size, open)
        } else {
            throw IllegalStateException("workspace is still loading")
        }
    }

    init {
        viewModelScope.launch {
            // A change in the uploads clears any earlier error message.
            uploader.attachments.collect { upload -> _state.update { it.copy(attachments = upload, error = null) } }
        }
        load()
        // Whenever an elevation request changes, re-fetch this workspace's pending ones.
        viewModelScope.launch {
            LiveConnection.elevationChanges.collect { refreshApprovals() }
        }
    }

    fun addAttachments(uris: List<Uri>) = uploader.add(uris)

    fun removeAttachment(localId: Long) = uploader.remove(localId)

    fun updatePrompt(value: String) {
        _state.update { it.copy(promptText = value, error = null) }
    }

    fun toggleActivity(key: String) {
        _state.update {
            it.copy(
                expandedActivity = if (key in it.expandedActivity) {
                    it.expandedActivity - key
                } else {
                    it.expandedActivity + key
                },
            )
        }
    }

    fun load() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                refreshFromServer()
                _state.update { it.copy(loading = false) }
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.message ?: "something went wrong") }
            }
        }
    }

    /** Send the next prompt, then attach to the job. */
    fun send() {
        val current = _state.value
        // Only one turn at a time: sending is refused while a request is pending or a live turn
        // exists.
        if (!current.canSend || current.sending || current.liveStatus != null) return

        // Compose the prompt from the ready uploads; they're cleared once the send succeeds.
        val ready = current.readyAttachments
        val prompt = uploader.composePrompt(current.promptText.trim(), ready)
        _state.update { it.copy(promptText = "", sending = true, error = null) }
        viewModelScope.launch {
            try {
                val accepted = apiClient.sendJob(workspaceId, prompt)
                // Commit the prompt locally so it shows immediately; the response log streams in
                // live below it.
                historyEntries = historyEntries + promptEntriesFor(accepted)
                liveEntries.clear()
                // Only the attachments captured when send began are removed; any added while the
                // request was in flight stay in the composer.
                uploader.clear(ready)
                _state.update { it.copy(sending = false, entries = historyEntries + liveEntries) }
                attach(accepted.getString("id"), accepted.optString("status", "queued"))
            } catch (e: Exception) {
                // Attachments stay in the composer so the user can retry.
                _state.update { it.copy(sending = false, error = e.message ?: "something went wrong") }
            }
        }
    }

    /**
     * Re-fetch the elevation requests this workspace is waiting on. Best-effort: a failed
     * refresh leaves the last-known list in place.
     */
    fun refreshApprovals() {
        viewModelScope.launch {
            // A failed fetch returns without touching state, keeping the previous list.
            val approvals = runCatching { fetchPendingApprovals() }.getOrNull() ?: return@launch
            _state.update { it.copy(pendingApprovals = approvals) }
        }
    }

    private suspend fun fetchPendingApprovals(): List<ElevationRequestUi> {
        val array = apiClient.listElevationRequests(status = "pending", workspaceId = workspaceId)
        // Ascending expiresAt puts the soonest-expiring request first.
        return (0 until array.length()).map { array.getJSONObject(it).toElevationRequest() }
            .sortedBy { it.expiresAt }
    }

    /** Approve a pending elevation from this thread. */
    fun approveApproval(id: String) = decideApproval(id, "approve")

    /** Deny a pending elevation from this thread. */
    fun denyApproval(id: String) = decideApproval(id, "deny")

    private fun decideApproval(id: String, decision: String) {
        // Ignore the tap while a decision for this one is already in flight.
        if (id in _state.value.decidingApprovalIds) return
        // The id is marked as deciding before the request and unmarked on both success and
        // failure, so the buttons never stay locked.
        _state.update { it.copy(decidingApprovalIds = it.decidingApprovalIds + id, error = null) }
        viewModelScope.launch {
            try {
                apiClient.decideElevationRequest(id, decision)
                // Clear the OS notification this request may still be showing.
                ElevationNotifications.cancel(appContext, id)
                _state.update {
                    it.copy(
                        pendingApprovals = it.pendingApprovals.filterNot { a -> a.id == id },
                        decidingApprovalIds = it.decidingApprovalIds - id,
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    // On failure the request stays in pendingApprovals so it can be decided again.
                    it.copy(error = e.message ?: "something went wrong", decidingApprovalIds = it.decidingApprovalIds - id)
                }
            }
        }
    }

    /** Stop the turn currently running in this workspace. */
    fun cancelActiveJob() {
        // No-op when no turn is attached.
        val jobId = liveJobId ?: return
        viewModelScope.launch {
            try {
                apiClient.cancelJob(jobId)
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message ?: "couldn't cancel") }
            }
        }
    }

    /** Fetch the workspace, its committed history, and resume any in-flight turn. */
    private suspend fun refreshFromServer() {
        val workspace = apiClient.getWorkspace(workspaceId)
        val jobs = apiClient.listJobs(workspaceId)

        val active = findActiveJob(jobs)
        val liveId = active?.optString("id")

        // Completed turns contribute their full entries; the running turn contributes only its
        // prompt, the live log carries the rest.
        historyEntries = buildList {
            for (index in 0 until jobs.length()) {
                val job = jobs.getJSONObject(index)
                // The running job adds only its prompt entries, so its log lines are not shown
                // twice alongside liveEntries.
                if (job.getString("id") == liveId) addAll(promptEntriesFor(job)) else addAll(toEntries(job))
            }
        }
        // While a turn is running, the live log is kept across refreshes; the history above only
        // gains that turn's prompt.
        if (active == null) liveEntries.clear()

        val projectId = workspace.optString("project_id", "")
        ideaId = workspace.optString("idea_id", "")
        _state.update {
            it.copy(
                title = workspace.optString("title", it.title),
                projectId = projectId,
                entries = historyEntries + liveEntries,
            )
        }
        if (projectId.isNotBlank()) loadProjectName(projectId)
        // Approvals load in their own coroutine, so a failure there never fails load().
        refreshApprovals()

        // Reattach only when the running job differs from the one already attached; otherwise a
        // refresh during a turn would clear the live log and reconnect.
        if (active != null && liveId != liveJobId) {
            attach(liveId!!, active.getString("status"))
        }
    }

    private fun loadProjectName(projectId: String) {
        viewModelScope.launch {
            // A failed fetch or a blank name keeps whatever projectName is already shown.
            val name = runCatching { apiClient.getProject(projectId).optString("name", "") }.getOrNull()
            if (!name.isNullOrBlank()) {
                _state.update { it.copy(projectName = name) }
            }
        }
    }

    private fun attach(jobId: String, currentStatus: String) {
        // A job that is no longer active is not attached and liveJobId is left unchanged; the
        // refresh commits its result as history instead.
        if (currentStatus !in ACTIVE_STATUSES) {
            // Already finished: commit whatever the server has as history.
            viewModelScope.launch { runCatching { refreshFromServer() } }
            return
        }
        liveJobId = jobId
        liveEntries.clear()
        // Setting liveStatus before connecting blocks send() until the turn reaches a terminal
        // status or the socket closes or fails.
        _state.update { it.copy(liveStatus = currentStatus) }
        socket.connect(
            jobId = jobId,
            onEvent = { event -> handleEvent(jobId, event) },
            onClosed = {
                // Socket closed: the turn finished.
                if (liveJobId == jobId) {
                    _state.update { it.copy(liveStatus = null) }
                }
            },
            onError = { failure ->
                if (liveJobId == jobId) {
                    _state.update { it.copy(liveStatus = null, error = failure.message ?: "connection lost") }
                }
            },
        )
    }

    private fun handleEvent(jobId: String, event: JSONObject) {
        // Events from a socket attached to an earlier job are dropped, so only the current turn's
        // log reaches liveEntries.
        if (jobId != liveJobId) return
        when (event.optString("type")) {
            "log" -> {
                // The entry's position in the live log is passed, since it restarts at zero for
                // each attached job.
                liveEntries += logLineEntry(jobId, event, liveEntries.size)
                _state.update { it.copy(entries = historyEntries + liveEntries) }
            }
            "status" -> {
                val status = event.optString("status")
                if (status in ACTIVE_STATUSES) {
                    _state.update { it.copy(liveStatus = status) }
                } else {
                    // Terminal state: commit history.
                    _state.update { it.copy(liveStatus = null) }
                    // Refresh failures here are swallowed; the next load() reports errors.
                    viewModelScope.launch { runCatching { refreshFromServer() } }
                }
            }
        }
    }

    override fun onCleared() {
        // The socket outlives individual turns, so it is closed only when the ViewModel is
        // cleared.
        socket.close()
    }

}
