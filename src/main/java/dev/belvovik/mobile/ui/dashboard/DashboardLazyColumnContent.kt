/*
 * Builds the dashboard's lazy list from the current DashboardUiState: an optional "Waiting on you"
 * section, a grid of count tiles, a grid of usage tiles and, when nothing is shown yet, an empty
 * placeholder. The class is itself a LazyListScope builder function, so an instance can be passed
 * wherever a list content lambda is expected. Every tile and attention row forwards taps to the
 * navigation callbacks given at construction. State is read through State.value, both in invoke
 * and inside the item lambdas.
 */
package dev.belvovik.mobile.ui.dashboard

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import dev.belvovik.mobile.ui.usage.formatUsageCost
import dev.belvovik.mobile.ui.usage.formatUsageTokens

/**
 * hasContent is supplied by the caller and only gates the placeholder at the end of invoke.
 */
internal class DashboardLazyColumnContent(
  private val hasContent: Boolean,
  private val state: State<DashboardUiState>,
  private val onOpenWorkspace: (String, String) -> Unit,
  private val onOpenApprovals: () -> Unit,
  private val onOpenProjects: () -> Unit,
  private val onOpenWorkspaces: () -> Unit,
  private val onOpenGallery: () -> Unit,
  private val onOpenUsage: () -> Unit,
) : (LazyListScope) -> Unit {
  override fun invoke(scope: LazyListScope) {
    // An empty attention list emits neither the header nor any rows.
    if (state.value.attentionItems.isNotEmpty()) {
      scope.item {
        SectionHeader(
          title = "Waiting on you",
          subtitle = "Prompts and permissions",
        )
      }
      // Reading the list once keeps the count, the keys and the row lambdas on the same list. Keys
      // come from each item's key, so they must be unique, as lazy lists require.
      val attentionItems = state.value.attentionItems
      scope.items(
        attentionItems.size,
        key = { attentionItems[it].key },
      ) { index ->
        AttentionRow(
          item = attentionItems[index],
          onOpenWorkspace = onOpenWorkspace,
          onOpenApprovals = onOpenApprovals,
        )
      }
    }
    // Both "Projects" and "Open tasks" lead to onOpenProjects.
    scope.item {
      StatTileGrid(
        listOf(
          StatTileData(
            label = "Projects",
            value = state.value.totals.projectCount.toString(),
            detail = "Browse every project.",
            onClick = onOpenProjects,
          ),
          StatTileData(
            label = "Active jobs",
            value = state.value.totals.activeJobCount.toString(),
            detail = "See running workspace jobs.",
            onClick = onOpenWorkspaces,
          ),
          StatTileData(
            label = "Waiting on you",
            value = state.value.totals.waitingJobCount.toString(),
            detail = "Review pending approvals.",
            onClick = onOpenApprovals,
          ),
          StatTileData(
            label = "Open tasks",
            value = state.value.totals.openTaskCount.toString(),
            detail = "Open tasks live under each project.",
            onClick = onOpenProjects,
          ),
          StatTileData(
            label = "Local apps",
            value = state.value.totals.localAppCount.toString(),
            detail = "Browse locally running apps.",
            onClick = onOpenGallery,
          ),
        ),
      )
    }
    // With usage.days = 7, the labels read "Tokens (7d)" and "Cost (7d)". Each sparkline gets one
    // point per daily entry, in list order.
    scope.item {
      StatTileGrid(
        listOf(
          StatTileData(
            label = "Tokens (${state.value.usage.days}d)",
            value = formatUsageTokens(state.value.usage.tokens),
            sparkline = state.value.usage.daily.map { it.tokens.toFloat() },
            detail = "See provider usage.",
            onClick = onOpenUsage,
          ),
          StatTileData(
            label = "Cost (${state.value.usage.days}d)",
            value = formatUsageCost(state.value.usage.cost),
            sparkline = state.value.usage.daily.map { it.cost.toFloat() },
            detail = "See provider usage.",
            onClick = onOpenUsage,
          ),
        ),
      )
    }
    // The stat grids are emitted in every case. The placeholder is added only when there is no
    // content and loading has finished, so it stays hidden during loading.
    if (!hasContent && !state.value.loading) {
      scope.item {
        ComposableSingletonsDashboardScreenKt.emptyPlaceholder(this)
      }
    }
  }
}
