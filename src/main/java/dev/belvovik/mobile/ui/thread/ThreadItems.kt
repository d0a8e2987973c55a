package dev.belvovik.mobile.ui.thread

import dev.belvovik.mobile.R
import dev.belvovik.mobile.ui.common.parseBackendTimestamp
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit

// ---------------------------------------------------------------------------
// Timeline construction
// ---------------------------------------------------------------------------

/** A quiet gap longer than this between two messages earns a date separator. */
private val DIVIDER_GAP: Duration = Duration.ofHours(1)

private val TIME_FORMAT = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
private val WEEKDAY_FORMAT = DateTimeFormatter.ofPattern("EEEE")
private val MONTH_DAY_FORMAT = DateTimeFormatter.ofPattern("MMM d")
private val FULL_DATE_FORMAT = DateTimeFormatter.ofPattern("MMM d, yyyy")

/**
 * Turn the ordered transcript into the timeline the reader renders: user/Claude
 * messages as bubbles, and each run of consecutive notes collapsed into one
 * "Activity" group. Date dividers are inserted on a date change and on any gap
 * longer than [DIVIDER_GAP]. Timestamps are compared as instants and bucketed in
 * [zone].
 *
 * [liveStatus] (non-null ⇒ Claude is working) marks the trailing activity group
 * as live, appends a typing indicator, and keeps a trailing Claude run from
 * being stamped with a time.
 */
fun buildThreadItems(
    entries: List<ThreadEntry>,
    liveStatus: String?,
    zone: ZoneId = ZoneId.systemDefault(),
    today: LocalDate = LocalDate.now(zone),
): List<ThreadItem> {
    val items = ArrayList<ThreadItem>()
    val notes = ArrayList<ThreadEntry.Note>() // pending activity run
    var previous: Instant? = null
    var previousWasUser: Boolean? = null // role of the last message bubble (null = none yet)

    fun flushNotes(live: Boolean) {
        if (notes.isEmpty()) return
        // The group id comes from the run's first note. It stays stable while notes are appended
        // to the same run.
        items += ThreadItem.ActivityGroup("activity-${notes.first().id}", notes.toList(), live)
        notes.clear()
    }

    for (entry in entries) {
        if (entry is ThreadEntry.Note) {
            notes += entry
            continue
        }
        // A message whose timestamp doesn't parse gets no divider and leaves previous unchanged.
        // The next parsed message is compared with the last parsed one.
        val at = parseBackendTimestamp(entry.ts)
        if (at != null) {
            val newDay = previous == null ||
                previous.atZone(zone).toLocalDate() != at.atZone(zone).toLocalDate()
            // The gap must be strictly greater than one hour. Out-of-order timestamps give a
            // negative duration and never count as a big gap.
            val bigGap = previous != null && Duration.between(previous, at) > DIVIDER_GAP
            if (newDay || bigGap) {
                items += ThreadItem.DayDivider("divider-${entry.id}", dividerLabel(at, zone, today))
                // After a divider, null never equals isUser, so the next bubble always has firstInRun
                // set.
                previousWasUser = null // a divider restarts the cadence: bubbles reapply full chrome
            }
            previous = at
        }
        // Notes are flushed only after any divider is added. A pending activity group therefore
        // lands under the divider of the message that follows it, since notes never take part in
        // the date checks.
        flushNotes(live = false)

        val isUser = entry is ThreadEntry.UserMessage
        items += ThreadItem.Bubble(
            entry = entry,
            // A new run begins wherever the role flips (or at a date divider).
            firstInRun = previousWasUser != isUser,
            lastInRun = true,
            time = null, // timestamps are stamped below, once the run's true end is known
        )
        previousWasUser = isUser
    }

    // Only the trailing group can be live. Every earlier group was flushed with live = false.
    flushNotes(live = liveStatus != null)
    if (liveStatus != null) {
        // Claude is working: show a typing indicator at the chat's tail.
        items += ThreadItem.Typing(queued = liveStatus == "queued")
    }

    // While Claude is working, a trailing Claude run is still in progress, so it
    // gets no timestamp yet.
    var nextMine: Boolean? = if (liveStatus != null) false else null
    // Stamp the newest bubble of every same-sender run: the last message before a date divider
    // or a sender flip.
    for (i in items.indices.reversed()) {
        when (val item = items[i]) {
            is ThreadItem.DayDivider -> nextMine = null
            is ThreadItem.Bubble -> {
                // Walking backwards, nextMine holds the sender of the bubble after this one. A
                // bubble closes its run when that sender differs or is null, as at a divider or
                // the list's end. When Claude is working, nextMine starts at false, so a trailing
                // bubble whose mine is false is not stamped.
                val lastInRun = nextMine != item.mine
                // If the timestamp doesn't parse, a run's last bubble still gets lastInRun = true but a
                // null stamp.
                items[i] = item.copy(lastInRun = lastInRun, time = if (lastInRun) shortTime(item.entry.ts, zone) else null)
                nextMine = item.mine
            }
            else -> {}
        }
    }
    return items
}

private fun shortTime(iso: String, zone: ZoneId): String? {
    val at = parseBackendTimestamp(iso) ?: return null
    return at.atZone(zone).format(TIME_FORMAT)
}

/** "Today · 3:04 PM" / "Yesterday · 2 PM" / "Saturday · …" / "May 30 · …" / "May 30, 2026 · …". */
private fun dividerLabel(at: Instant, zone: ZoneId, today: LocalDate): String {
    val zoned = at.atZone(zone)
    val time = zoned.format(TIME_FORMAT)
    val date = zoned.toLocalDate()
    // A future date gives a negative count and falls through to the month-day or full-date branch.
    // For example, a date 3 days ago shows the weekday name.
    val daysAgo = ChronoUnit.DAYS.between(date, today)
    val day = when {
        daysAgo == 0L -> "Today"
        daysAgo == 1L -> "Yesterday"
        daysAgo in 2..6 -> zoned.format(WEEKDAY_FORMAT)
        date.year == today.year -> zoned.format(MONTH_DAY_FORMAT)
        else -> zoned.format(FULL_DATE_FORMAT)
    }
    return "$day · $time"
}

// ---------------------------------------------------------------------------
// Note humanization
// ---------------------------------------------------------------------------

private val ACTION_LINE_RE = Regex("^→ ([^:]+): ([\\s\\S]*)$")
private val RESULT_LINE_RE = Regex("^([✓✗]) ([\\s\\S]*)$")

private data class ToolInfo(val icon: Int, val label: String)

private val TOOL_INFO = mapOf(
    "Bash" to ToolInfo(R.drawable.ic_code_block, "Ran a terminal command"),
    "exec" to ToolInfo(R.drawable.ic_code_block, "Ran a terminal command"),
    "Read" to ToolInfo(R.drawable.ic_file_text, "Read a file"),
    "Edit" to ToolInfo(R.drawable.ic_pencil, "Edited a file"),
    "MultiEdit" to ToolInfo(R.drawable.ic_pencil, "Edited a file"),
    "Write" to ToolInfo(R.drawable.ic_file, "Wrote a file"),
    "NotebookEdit" to ToolInfo(R.drawable.ic_file_text, "Edited a notebook"),
    "WebFetch" to ToolInfo(R.drawable.ic_globe, "Fetched a web page"),
    "WebSearch" to ToolInfo(R.drawable.ic_globe, "Searched the web"),
    "Task" to ToolInfo(R.drawable.ic_brain, "Delegated to a sub-agent"),
    "Agent" to ToolInfo(R.drawable.ic_brain, "Delegated to a sub-agent"),
    "Grep" to ToolInfo(R.drawable.ic_code, "Searched the code"),
    "Glob" to ToolInfo(R.drawable.ic_folder, "Looked for files"),
    "TodoWrite" to ToolInfo(R.drawable.ic_list, "Updated the task list"),
    "TaskCreate" to ToolInfo(R.drawable.ic_list, "Created a task"),
    "TaskUpdate" to ToolInfo(R.drawable.ic_list, "Updated a task"),
    "TaskOutput" to ToolInfo(R.drawable.ic_list, "Checked a task's output"),
    "file_change" to ToolInfo(R.drawable.ic_pencil, "Changed files"),
)

/** First matching rule wins; covers common shell idioms, not exhaustive. */
private val COMMAND_GLOSSES: List<Pair<Regex, String>> = listOf(
    Regex("^git\\s+status\\b") to "Checking what's changed",
    Regex("^git\\s+diff\\b") to "Looking at code changes",
    Regex("^git\\s+log\\b") to "Looking at commit history",
    Regex("^git\\s+commit\\b") to "Committing changes",
    Regex("^git\\s+push\\b") to "Pushing changes to the remote",
    Regex("^git\\s+pull\\b") to "Pulling the latest changes",
    Regex("^git\\s+(checkout|switch)\\b") to "Switching branches",
    Regex("^git\\s+add\\b") to "Staging changes",
    Regex("^git\\s+clone\\b") to "Cloning a repository",
    Regex("^(npm|yarn|pnpm)\\s+(run\\s+)?(test|jest|vitest)\\b") to "Running tests",
    Regex("^(pytest|python3?\\s+-m\\s+pytest)\\b") to "Running tests",
    Regex("^(npm|yarn|pnpm)\\s+(install|i|add)\\b") to "Installing packages",
    Regex("^pip3?\\s+install\\b") to "Installing packages",
    Regex("^(npm|yarn|pnpm)\\s+(run\\s+)?build\\b") to "Building the project",
    Regex("^curl\\b") to "Making a web request",
    Regex("^(grep|rg|ag)\\b") to "Searching text",
    Regex("^find\\b") to "Searching for files",
    Regex("^mkdir\\b") to "Creating a folder",
    Regex("^rm\\b") to "Deleting files",
    Regex("^mv\\b") to "Moving/renaming files",
    Regex("^cp\\b") to "Copying files",
    Regex("^ls\\b") to "Listing files",
    Regex("^cat\\b") to "Viewing a file",
    Regex("^chmod\\b") to "Changing file permissions",
    Regex("^docker\\b") to "Running Docker",
    Regex("^systemctl\\b") to "Managing a system service",
    Regex("^(python3?|node)\\b") to "Running a script",
)

fun describeActivityLine(note: ThreadEntry.Note): ActivityLine {
    val text = note.text
    return when (note.kind) {
        "summary" -> ActivityLine(R.drawable.ic_check_circle, text)
        "action" -> {
            // [^:]+ ends the tool name at the first colon. The detail may span lines, and without
            // MULTILINE, ^ and $ anchor the whole text.
            val m = ACTION_LINE_RE.find(text)
                ?: return ActivityLine(R.drawable.ic_wrench, text)
            val tool = m.groupValues[1]
            val detail = m.groupValues[2]
            // An unknown tool falls back to a wrench icon and "Ran <tool>".
            val info = TOOL_INFO[tool] ?: ToolInfo(R.drawable.ic_wrench, "Ran $tool")
            val gloss = if (tool == "Bash" || tool == "exec") {
                // The glosses are anchored with ^, so leading whitespace is trimmed first. Order
                // matters: "python3 -m pytest" must hit the pytest rule before the generic python
                // rule.
                COMMAND_GLOSSES.firstOrNull { it.first.containsMatchIn(detail.trim()) }?.second
            } else null
            ActivityLine(info.icon, info.label, gloss = gloss, detail = detail)
        }
        "action_result" -> {
            val m = RESULT_LINE_RE.find(text)
                ?: return ActivityLine(R.drawable.ic_check_circle, text, isResult = true)
            // The regex admits only ✓ or ✗, so anything other than ✓ here means failure.
            val ok = m.groupValues[1] == "✓"
            ActivityLine(
                if (ok) R.drawable.ic_check_circle else R.drawable.ic_x,
                if (ok) "Done" else "Failed",
                null,
                null,
                m.groupValues[2],
                isResult = true,
                failed = !ok,
            )
        }
        else -> ActivityLine(R.drawable.ic_gear, text)
    }
}
