/*
 * Navigation options for a service-approvals tap, passed where a navigate call takes its builder
 * lambda.
 */
package dev.belvovik.mobile

import androidx.navigation.NavOptionsBuilder

internal object ServiceApprovalsTapNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(opts: NavOptionsBuilder) {
        // This uses the same options as the approvals tap, returning to dashboard without
        // stacking duplicates.
        opts.popUpTo("dashboard")
        opts.launchSingleTop = true
    }
}
