/*
 * Display fields of one elevation request, built from the API response for the detail screen.
 */
package dev.belvovik.mobile.ui.elevation

data class ElevationRequestUi(
    val id: String,
    val projectName: String,
    val workspaceTitle: String,
    val action: String,
    val reason: String,
    val risk: String,
    val requestedAt: String,
    val expiresAt: String,
)
