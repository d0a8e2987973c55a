package dev.belvovik.mobile.ui.thread

import androidx.compose.ui.text.AnnotatedString

/** A block-level element of message content. */
sealed interface MessageBlock {
    /**
     * Plain or heading text; link targets travel as "URL" annotations inside the AnnotatedString.
     */
    data class Paragraph(
        val text: AnnotatedString,
        val heading: Boolean = false,
    ) : MessageBlock

    /** An image with its alt text. */
    data class Image(
        val url: String,
        val alt: String,
    ) : MessageBlock

    /** A file attachment with its file name and kind. */
    data class Attachment(
        val url: String,
        val filename: String,
        val kind: MediaKind,
    ) : MessageBlock

    /**
     * A code block; language is null when none is given.
     */
    data class Code(
        val code: String,
        val language: String?,
    ) : MessageBlock
}
