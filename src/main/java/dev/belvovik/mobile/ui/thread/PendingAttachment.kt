package dev.belvovik.mobile.ui.thread

/** A file chosen for upload, with its upload state. */
data class PendingAttachment(
    val localId: Long,
    val name: String,
    val mimeType: String,
    val size: Long,
    val status: Status = Status.UPLOADING,
    val fileId: String? = null,
    val error: String? = null,
) {
    enum class Status { UPLOADING, DONE, FAILED }

    /**
     * The prefix check is case-sensitive: "Image/png" does not count as an image.
     */
    val isImage: Boolean get() = mimeType.startsWith("image/")
}
