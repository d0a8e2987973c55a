package dev.belvovik.mobile.ui.thread

// ── Data model ───────────────────────────────────────────────────────────────

/** One entry in the conversation thread. */
sealed interface ThreadEntry {
    /**
     * Bubble uses this as its list key, so it must be unique across the thread and must not equal
     * "typing" or any divider or group key.
     */
    val id: String
    val text: String
    /**
     * Kept as plain text; this type never parses or orders it.
     */
    val ts: String

    /** Something the user said. */
    data class UserMessage(
        override val id: String,
        override val text: String,
        override val ts: String,
    ) : ThreadEntry

    /** Something the agent said in reply. */
    data class AgentMessage(
        override val id: String,
        override val text: String,
        override val ts: String,
    ) : ThreadEntry

    /**
     * Agent activity line. [kind] tells what sort of activity it is,
     * e.g. `action` or `action_result`.
     */
    data class Note(
        override val id: String,
        override val text: String,
        val kind: String,
        override val ts: String,
    ) : ThreadEntry

    /** An error entry in the thread. */
    data class ErrorNote(
        override val id: String,
        override val text: String,
        override val ts: String,
    ) : ThreadEntry
}
