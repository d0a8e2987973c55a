@file:JvmName("AttachmentUploaderKt")

package dev.belvovik.mobile.ui.thread

/** True while any attachment is still transferring. */
val List<PendingAttachment>.uploading: Boolean
    get() = any { it.status == PendingAttachment.Status.UPLOADING }

/** The uploaded, referenceable files. */
val List<PendingAttachment>.ready: List<PendingAttachment>
    get() = filter { it.status == PendingAttachment.Status.DONE }
