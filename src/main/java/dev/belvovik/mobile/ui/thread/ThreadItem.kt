package dev.belvovik.mobile.ui.thread

/** What the thread actually lists: the entries plus the computed layout rows. */
sealed interface ThreadItem {
    val key: String

    data class DayDivider(override val key: String, val label: String) : ThreadItem
    data class Typing(val queued: Boolean) : ThreadItem {
        /**
         * Constant key, so at most one typing row can be listed without keys clashing.
         */
        override val key: String get() = "typing"
    }

    /** A conversation message grouped by [firstInRun]/[lastInRun]. */
    data class Bubble(
        val entry: ThreadEntry,
        val firstInRun: Boolean,
        val lastInRun: Boolean,
        val time: String?,
    ) : ThreadItem {
        override val key: String get() = entry.id
        /**
         * Only user messages are mine; agent, note and error entries never are.
         */
        val mine: Boolean get() = entry is ThreadEntry.UserMessage
    }

    /** A group of activity notes. */
    data class ActivityGroup(
        override val key: String,
        val lines: List<ThreadEntry.Note>,
        /** Whether the group is still live. */
        val live: Boolean,
    ) : ThreadItem {
        /**
         * Counts only `action` lines, so their results are not counted twice.
         */
        val actionCount: Int get() = lines.count { it.kind == "action" }
        /**
         * A failure is an `action_result` whose text starts with ✗; any other text counts as
         * success.
         */
        val failedCount: Int
            get() = lines.count { it.kind == "action_result" && it.text.startsWith("✗") }
    }
}
