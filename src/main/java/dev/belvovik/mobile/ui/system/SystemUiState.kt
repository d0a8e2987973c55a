package dev.belvovik.mobile.ui.system

/** UI state for [SystemViewModel]. Restart state + sudo-lock state. */
data class SystemUiState(
    val loading: Boolean = true,
    val error: String? = null,

    // Restart state.
    val pending: PendingRestartUi? = null,
    val deferred: DeferredRestartUi? = null,
    val needsRestart: Boolean = false,
    val reasonCount: Int = 0,

    /** A restart request is in flight. */
    val restartBusy: Boolean = false,
    /** A restart is under way; restart updates are ignored from then on. */
    val restarting: Boolean = false,

    // Sudo-lock state.
    /** Unlocked now (`unlocked` from the sudo status). */
    val sudoUnlocked: Boolean = false,
    /** Seconds OF the window remaining (`0` if locked). */
    val sudoExpiresInSeconds: Int = 0,
    /** The auto-lock window length, in seconds. */
    val sudoTtlSeconds: Int = 0,
    val sudoBusy: Boolean = false,
    /** Last sudo-action error. */
    val sudoError: String? = null,
)
