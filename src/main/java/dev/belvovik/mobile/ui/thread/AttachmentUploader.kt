package dev.belvovik.mobile.ui.thread

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import dev.belvovik.mobile.network.ApiClient
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Uploads picked files, tracks their state, and builds the outgoing message text: each
 * uploaded file becomes a markdown image/link to its download URL.
 */
class AttachmentUploader(
    private val apiClient: ApiClient,
    private val appContext: Context,
    private val scope: CoroutineScope,
    /** Uploads one file (name, mime, contentLength, open body stream) →
     *  the API response JSON. */
    private val upload: suspend (
        filename: String,
        mimeType: String,
        contentLength: Long,
        openStream: () -> InputStream,
    ) -> JSONObject,
) {
    private var nextId = 0L
    private val _attachments = MutableStateFlow<List<PendingAttachment>>(emptyList())
    /** Current pending attachments. */
    val attachments: StateFlow<List<PendingAttachment>> = _attachments

    fun add(uris: List<Uri>) {
        val resolver = appContext.contentResolver
        uris.forEach { uri ->
            val (name, size) = describe(uri)
            val mime = resolver.getType(uri)
                ?: MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
                ?: "application/octet-stream"
            // Each pick gets its own localId, so change and remove can find it even when two picks
            // share a name or mime type.
            val pending = PendingAttachment(nextId++, name, mime, size)
            _attachments.update { it + pending }
            scope.launch {
                try {
                    // The stream is opened only when upload asks for it. A null stream becomes an
                    // IOException, and the catch below turns it into FAILED.
                    val response = upload(name, mime, size) {
                        appContext.contentResolver.openInputStream(uri)
                            ?: throw IOException("can't read $name")
                    }
                    // An attachment removed during its upload is deleted on the server now that
                    // its id is known.
                    if (_attachments.value.none { it.localId == pending.localId }) {
                        runCatching { apiClient.deleteUpload(response.getString("id")) }
                        return@launch
                    }
                    change(pending.localId) {
                        it.copy(
                            status = PendingAttachment.Status.DONE,
                            fileId = response.getString("id"),
                        )
                    }
                } catch (e: Exception) {
                    change(pending.localId) {
                        it.copy(
                            status = PendingAttachment.Status.FAILED,
                            error = e.message ?: "upload failed",
                        )
                    }
                }
            }
        }
    }

    /** Display name and size (-1 if unknown) of the content behind [uri]. */
    private fun describe(uri: Uri): Pair<String, Long> {
        var name = ""
        var size = -1L
        // A provider that throws on query leaves the blank name and -1 size, so add still goes
        // ahead.
        runCatching {
            appContext.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameCol = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameCol >= 0) cursor.getString(nameCol)?.let { name = it }
                    val sizeCol = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeCol >= 0 && !cursor.isNull(sizeCol)) size = cursor.getLong(sizeCol)
                }
            }
        }
        // The fallback keeps only the last path piece, for example "a/b.png" gives "b.png".
        if (name.isBlank()) name = uri.lastPathSegment?.substringAfterLast('/') ?: "file"
        return name to size
    }

    fun remove(localId: Long) {
        // Reads the entry before removing it because its fileId is needed for the server-side
        // delete. An unknown localId does nothing.
        val removed = _attachments.value.firstOrNull { it.localId == localId } ?: return
        _attachments.update { list -> list.filterNot { it.localId == localId } }
        // Best-effort cleanup of the uploaded file.
        removed.fileId?.let { fileId ->
            scope.launch {
                runCatching { apiClient.deleteUpload(fileId) }
            }
        }
    }

    /** After a send: forget the attachments that were just consumed. */
    fun clear(sent: List<PendingAttachment>) {
        // Removes by data equality, so an entry whose state changed after the send snapshot was
        // taken stays in the list.
        _attachments.update { list -> list - sent.toSet() }
    }

    private fun change(localId: Long, transform: (PendingAttachment) -> PendingAttachment) {
        _attachments.update { list -> list.map { if (it.localId == localId) transform(it) else it } }
    }

    /**
     * Build the outgoing prompt: the text, plus — when files are attached — a markdown
     * block referencing each upload by its absolute download URL.
     */
    fun composePrompt(text: String, files: List<PendingAttachment>): String {
        if (files.isEmpty()) return text
        val lines = files.joinToString("\n") { attachment ->
            val url = apiClient.absoluteUrl("/api/uploads/${attachment.fileId}/download")
            // Square brackets would end the markdown label early, so "a]b.png" becomes "a)b.png".
            val label = attachment.name.replace("[", "(").replace("]", ")")
            if (attachment.isImage) "![$label]($url)" else "[$label]($url)"
        }
        val noun = if (files.size == 1) "file" else "files"
        val block = "Attached $noun (in this workspace's Files/uploads):\n$lines"
        return if (text.isEmpty()) block else "$text\n\n$block"
    }
}
