package dev.belvovik.mobile.ui.dashboard

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Duration
import java.time.Instant

/**
 * What waits on the user first, then the totals and usage tiles; rows and tiles open their screens.
 * A failed refresh keeps the last data on screen under its error.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    viewModel: DashboardViewModel,
    onOpenDrawer: () -> Unit,
    onOpenWorkspace: (String, String) -> Unit,
    onOpenApprovals: () -> Unit,
    onOpenProjects: () -> Unit,
    onOpenWorkspaces: () -> Unit,
    onOpenGallery: () -> Unit,
    onOpenUsage: () -> Unit,
) {
    val state = viewModel.state.collectAsStateWithLifecycle()
    val ui = state.value
    // Without totals or rows the list ends in the empty-state label.
    val hasContent = ui.attentionItems.isNotEmpty() || ui.totals != DashboardTotals()
    val menuSlot = DashboardMenuIconSlot(onOpenDrawer)
    val refreshSlot = DashboardTopBarRefreshSlot(viewModel)
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsDashboardScreenKt.dashboardTitle,
                navigationIcon = { menuSlot() },
                actions = { with(refreshSlot) { invoke() } },
            )
        },
    ) { inner ->
        val modifier = Modifier.fillMaxSize().padding(inner)
        when {
            ui.loading && !hasContent -> Box(modifier, contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            ui.error != null && !hasContent -> Column(
                modifier = modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(ui.error, color = MaterialTheme.colorScheme.error)
                Button(onClick = RefreshDashboardAction(viewModel), content = ComposableSingletonsDashboardScreenKt.retryLabel)
            }
            else -> LazyColumn(
                modifier = modifier,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (ui.loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
                ui.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                if (ui.attentionItems.isNotEmpty()) item(content = ComposableSingletonsDashboardScreenKt.attentionHeader)
                DashboardLazyColumnContent(
                    hasContent,
                    state,
                    onOpenWorkspace,
                    onOpenApprovals,
                    onOpenProjects,
                    onOpenWorkspaces,
                    onOpenGallery,
                    onOpenUsage,
                ).invoke(this)
            }
        }
    }
}

@Composable
internal fun SectionHeader(title: String, subtitle: String) {
    Column {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/** A running job opens its workspace; a waiting request opens the approvals. */
@Composable
internal fun AttentionRow(
    item: AttentionItem,
    onOpenWorkspace: (String, String) -> Unit,
    onOpenApprovals: () -> Unit,
) {
    when (item) {
        is AttentionItem.Active -> Card(onClick = { onOpenWorkspace(item.job.workspaceId, item.job.workspaceTitle) }) {
            Text(item.job.workspaceTitle, style = MaterialTheme.typography.titleSmall)
            Caption(listOf(item.job.ownerName, item.job.status))
            Text(item.job.prompt, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
        }
        is AttentionItem.Waiting -> Card(onClick = onOpenApprovals) {
            Text(item.job.action, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
            Caption(listOf(item.job.workspaceTitle, item.job.ownerName, "${item.job.risk} risk"))
            // Past expiry reads "expires in 0m".
            item.expiresAt?.let { Caption(listOf("expires in ${Duration.between(Instant.now(), it).toMinutes().coerceAtLeast(0)}m")) }
        }
    }
}

/** Tiles two to a row; a tile with a sparkline draws it under its value. */
@Composable
internal fun StatTileGrid(tiles: List<StatTileData>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        tiles.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                pair.forEach { tile ->
                    Card(onClick = tile.onClick, modifier = Modifier.weight(1f)) {
                        Caption(listOf(tile.label))
                        Text(tile.value, style = MaterialTheme.typography.headlineSmall)
                        tile.sparkline?.takeIf { it.size > 1 }?.let { Sparkline(it) }
                        tile.detail?.let { Caption(listOf(it)) }
                    }
                }
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun Card(onClick: (() -> Unit)?, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Surface(
        onClick = onClick ?: {},
        modifier = modifier.fillMaxWidth(),
        enabled = onClick != null,
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}

/** The non-blank parts joined by " · " in the muted colour. */
@Composable
private fun Caption(parts: List<String>) {
    Text(
        parts.filter(String::isNotBlank).joinToString(" · "),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** One line through the points, scaled from zero up to the largest. */
@Composable
private fun Sparkline(points: List<Float>) {
    val colour = MaterialTheme.colorScheme.primary
    Canvas(Modifier.fillMaxWidth().height(24.dp)) {
        val top = points.max().takeIf { it > 0f } ?: 1f
        val step = size.width / (points.size - 1)
        val path = Path()
        points.forEachIndexed { i, p ->
            val y = size.height * (1 - p / top)
            if (i == 0) path.moveTo(0f, y) else path.lineTo(i * step, y)
        }
        drawPath(path, colour, style = Stroke(2.dp.toPx()))
    }
}
