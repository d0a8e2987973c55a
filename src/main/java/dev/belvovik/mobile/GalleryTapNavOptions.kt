/*
 * Navigation options for a gallery tap, applied by passing this object as a navigate call's
 * builder lambda.
 */
package dev.belvovik.mobile

import androidx.navigation.NavOptionsBuilder

internal object GalleryTapNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(opts: NavOptionsBuilder) {
        // This pops back to dashboard, which stays on the stack, and reuses an existing top copy.
        opts.popUpTo("dashboard")
        opts.launchSingleTop = true
    }
}
