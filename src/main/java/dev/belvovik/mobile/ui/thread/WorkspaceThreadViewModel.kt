package dev.belvovik.mobile.ui.thread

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
        createdAt = job.optString("created_at", ""),
      ),
    )
  }
  out.add(
    ThreadEntry.UserMessage(
      id = "$jobId-prompt",
      text = job.optString("prompt", ""),
      createdAt = job.optString("created_at", ""),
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
          message = msg,
          createdAt = job.optString("finished_at", ""),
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
