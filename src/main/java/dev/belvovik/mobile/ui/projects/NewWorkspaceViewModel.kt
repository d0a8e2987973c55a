/*
 * Mirrors uploader attachments and prompt edits into one state flow for the screen. Launch checks
 * the input, creates a workspace, sends the composed prompt to it as a job, then clears the sent
 * attachments and publishes the workspace id; any failure becomes the error text.
 */
package dev.belvovik.mobile.ui.projects

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.thread.AttachmentUploader
import dev.belvovik.mobile.ui.thread.ready
import dev.belvovik.mobile.ui.thread.uploading
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NewWorkspaceViewModel(
    private val apiClient: ApiClient,
    appContext: Context,
    private val projectId: String,
) : ViewModel() {
    private val _state = MutableStateFlow(NewWorkspaceUiState())
    val state: StateFlow<NewWorkspaceUiState> = _state

    /**
     * Each picked file is uploaded against projectId, since no workspace exists yet.
     */
    private val uploader = AttachmentUploader(apiClient, appContext, viewModelScope) { name, mime, size, stream ->
        apiClient.uploadProjectFile(projectId, name, mime, size, stream)
    }

    init {
        viewModelScope.launch {
            // Every attachment change also clears any shown error.
            uploader.attachments.collect { attachments ->
                _state.update { it.copy(attachments = attachments, error = null) }
            }
        }
    }

    fun addAttachments(uris: List<Uri>) = uploader.add(uris)

    fun removeAttachment(localId: Long) = uploader.remove(localId)

    fun updatePrompt(value: String) {
        _state.update { it.copy(promptText = value, error = null) }
    }

    fun launch() {
        val prompt = _state.value.promptText.trim()
        val ready = _state.value.attachments.ready
        if (prompt.isEmpty() && ready.isEmpty()) {
            _state.update { it.copy(error = "Enter a prompt first.") }
            return
        }
        // Returns without setting an error while any upload is still running.
        if (_state.value.attachments.uploading) return
        // The workspace title is derived from the prompt, or from the attachment names when it is empty.
        val title = (prompt.ifEmpty { ready.joinToString(", ") { it.name } }).take(60)
        // The uploader combines the prompt with the ready attachments into the job text.
        val fullPrompt = uploader.composePrompt(prompt, ready)

        _state.update { it.copy(launching = true, error = null) }
        viewModelScope.launch {
            try {
                val workspace = apiClient.createWorkspace(projectId, title)
                val workspaceId = workspace.getString("id")
                apiClient.sendJob(workspaceId, fullPrompt)
                // Only the attachments captured before the request are cleared, so files added
                // meanwhile stay.
                uploader.clear(ready)
                // The server's title is preferred, falling back to the local one.
                _state.update {
                    it.copy(
                        launching = false,
                        launchedWorkspaceId = workspaceId,
                        launchedWorkspaceTitle = workspace.optString("title", title),
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(launching = false, error = e.message ?: "something went wrong") }
            }
        }
    }
}
