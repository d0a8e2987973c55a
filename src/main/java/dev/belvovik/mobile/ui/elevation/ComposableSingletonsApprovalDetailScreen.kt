package dev.belvovik.mobile.ui.elevation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * Shared slot lambdas for ApprovalDetailScreen: the title, the Deny button
 * label and the Approve button label.
 */
internal object ComposableSingletonsApprovalDetailScreenKt {
    /**
     * Capped at one line; a title wider than its slot ends in an ellipsis instead of wrapping.
     */
    internal val approvalTitle: @Composable () -> Unit = { Text("Approval request", overflow = TextOverflow.Ellipsis, maxLines = 1) }

    /**
     * The RowScope receiver matches the Button content slot.
     */
    internal val denyLabel: @Composable RowScope.() -> Unit = { Text("Deny") }

    internal val approveLabel: @Composable RowScope.() -> Unit = { Text("Approve") }
}
