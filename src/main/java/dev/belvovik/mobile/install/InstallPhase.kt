package dev.belvovik.mobile.install

/** Where one app-update install is, end to end (download -> hand-off to the installer -> outcome). */
sealed interface InstallPhase {
    /** Being fetched. `totalBytes <= 0` means the size is unknown. */
    data class Downloading(
        val bytesRead: Long,
        val totalBytes: Long,
        val bytesPerSecond: Long,
    ) : InstallPhase {
        /**
         * Null when the size is unknown. Clamped to 0..1, so 1500 bytes read of a declared 1000
         * gives 1.0, not 1.5.
         */
        val fraction: Float?
            get() = if (totalBytes > 0L) (bytesRead.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f) else null
    }

    /** Download done; handed off to PackageInstaller. */
    data object Installing : InstallPhase

    /** The system is holding the session until the user confirms the install. */
    data object AwaitingConfirmation : InstallPhase

    data object Installed : InstallPhase

    /**
     * Terminal, like [Installed]; see [isTerminal].
     */
    data class Failed(val message: String) : InstallPhase

    /** Installed or failed -- nothing left in flight. */
    val isTerminal: Boolean get() = this is Installed || this is Failed
}
