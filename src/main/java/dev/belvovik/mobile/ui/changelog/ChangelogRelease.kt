/*
 * One release entry parsed from the bundled changelog JSON array.
 */
package dev.belvovik.mobile.ui.changelog

data class ChangelogRelease(
    val version: String,
    val buildNumber: Long,
    val date: String,
    val changes: List<String>,
)
