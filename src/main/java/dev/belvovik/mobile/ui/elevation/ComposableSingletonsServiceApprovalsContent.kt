package dev.belvovik.mobile.ui.elevation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared slot lambdas for ServiceApprovalsContent: the two empty-state list
 * items, the Deny button label and the Approve button label.
 */
internal object ComposableSingletonsServiceApprovalsContentKt {
    /**
     * The LazyItemScope receiver lets this be a lazy list item's content; the muted colour sets it
     * apart from real rows.
     */
    internal val noPendingItem: @Composable LazyItemScope.() -> Unit = { Text("Nothing waiting on you.", modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }

    /**
     * Styled like noPendingItem so both empty states match.
     */
    internal val noHistoryItem: @Composable LazyItemScope.() -> Unit = { Text("No past approvals.", modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }

    /**
     * The RowScope receiver matches the Button content slot.
     */
    internal val denyLabel: @Composable RowScope.() -> Unit = { Text("Deny") }

    internal val approveLabel: @Composable RowScope.() -> Unit = { Text("Approve") }
}
