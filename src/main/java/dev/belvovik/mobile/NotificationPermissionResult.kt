/*
 * Permission-result callback that ignores whether notification access was granted.
 */
package dev.belvovik.mobile

internal object NotificationPermissionResult : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        /* no-op */
    }
}
