package dev.belvovik.mobile.ui.changelog

/**
 * Defaults to loading, so the screen shows progress until the first load completes.
 */
data class ChangelogUiState(
    val loading: Boolean = true,
    val error: String? = null,
    /** This build's version name. */
    val installedVersionName: String? = null,
    /** In the order listed in CHANGELOG.json. */
    val releases: List<ChangelogRelease> = emptyList(),
)
