package dev.belvovik.mobile.ui.thread

/** Broad classification of a file attachment. */
enum class MediaKind {
    /**
     * Declaration order sets ordinal and comparison; reordering changes both.
     */
    IMAGE,
    VIDEO,
    AUDIO,
    ARCHIVE,
    DOCUMENT,
}
