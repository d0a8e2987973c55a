/*
 * Draws one workspace as a rounded, tappable card. The top line holds the title, which takes the
 * spare width and is cut with an ellipsis, followed by zero, one or two coloured marks. Under it,
 * a small line joins owner, status and relative update time. Mark is the private chip that both
 * marks share.
 */
package dev.belvovik.mobile.ui.workspaces

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.belvovik.mobile.ui.common.formatRelativeTime

/**
 * One workspace: its title, owner, status and last change, with a mark while a job runs in it or
 * it waits for an approval.
 */
@Composable
fun WorkspaceRow(workspace: WorkspaceSummary, onClick: () -> Unit) {
    // The whole card is the click target, so a tap anywhere on it calls onClick.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The title's weight of 1 takes all the width the marks leave, so the marks stay at
            // the end and a long title is ellipsized instead of pushing them off.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    workspace.title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Both marks show when the workspace is in both lists.
                if (workspace.isRunning) Mark("Running", MaterialTheme.colorScheme.primary)
                if (workspace.isWaiting) Mark("Waiting", MaterialTheme.colorScheme.tertiary)
            }
            // Empty parts are dropped before joining, so no separator is doubled or left dangling.
            // For example, an empty owner with status "idle" and time "5m ago" reads "idle · 5m
            // ago".
            Text(
                listOf(workspace.ownerName, workspace.status, formatRelativeTime(workspace.updatedAt))
                    .filter { it.isNotEmpty() }
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun Mark(label: String, color: Color) {
    // The chip is filled with the given colour and its text uses the surface colour, so the label
    // reads against primary or tertiary alike.
    Surface(shape = RoundedCornerShape(6.dp), color = color) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.surface,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}
