package dev.belvovik.mobile.install

/** One install in the in-app queue: the app being updated plus where it is. */
data class InstallTask(
    val appId: String,
    val packageName: String,
    val label: String,
    val versionName: String,
    val phase: InstallPhase,
)
