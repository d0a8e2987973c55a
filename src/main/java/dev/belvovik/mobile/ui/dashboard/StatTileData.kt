package dev.belvovik.mobile.ui.dashboard

// Display data for one stat tile: its label and value, an optional trend
// and detail text, and an optional open action.
internal data class StatTileData(
    val label: String,
    val value: String,
    val sparkline: List<Float>? = null,
    val detail: String? = null,
    val onClick: (() -> Unit)? = null
)
