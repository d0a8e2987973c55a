/*
 * Navigation options for an approvals tap. The object is itself a (NavOptionsBuilder) -> Unit, so
 * it can be passed straight into a navigate call's builder.
 */
package dev.belvovik.mobile

import androidx.navigation.NavOptionsBuilder

internal object ApprovalsTapNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(opts: NavOptionsBuilder) {
        // This keeps dashboard, drops the screens above it, and stops a duplicate copy landing on
        // top.
        opts.popUpTo("dashboard")
        opts.launchSingleTop = true
    }
}
