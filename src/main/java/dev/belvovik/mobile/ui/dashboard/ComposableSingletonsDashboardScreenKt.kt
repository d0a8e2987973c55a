/*
 * Keeps fixed dashboard text as composable lambda values created once with the object; each
 * receiver type limits where it can be placed.
 */
package dev.belvovik.mobile.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.belvovik.mobile.ui.usage.SectionLabel

// Shared composable content used by the dashboard screen.
internal object ComposableSingletonsDashboardScreenKt {
    /**
     * One line with an ellipsis, so a narrow bar cuts the title instead of wrapping it.
     */
    val dashboardTitle: @Composable () -> Unit = {
        Text(
            text = "Dashboard",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    /**
     * The RowScope receiver means it only fits row-based content slots.
     */
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Retry")
    }

    val attentionHeader: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Needs attention")
    }

    /**
     * Padding and the muted onSurfaceVariant color set the empty message apart from list entries.
     */
    val emptyPlaceholder: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Nothing to show yet.",
            modifier = Modifier.padding(24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
