package dev.belvovik.mobile.ui.elevation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * Shared slot lambdas for ElevationRequestsScreen: the title, the Deny button
 * label and the Approve button label.
 */
internal object ComposableSingletonsElevationRequestsScreenKt {
    /**
     * Held to one line; overflow is cut with an ellipsis, not wrapped.
     */
    internal val approvalsTitle: @Composable () -> Unit = { Text("Approvals", overflow = TextOverflow.Ellipsis, maxLines = 1) }

    /**
     * The RowScope receiver lets these labels serve as Button content.
     */
    internal val denyLabel: @Composable RowScope.() -> Unit = { Text("Deny") }

    internal val approveLabel: @Composable RowScope.() -> Unit = { Text("Approve") }
}
