package dev.belvovik.mobile.ui.usage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import dev.belvovik.mobile.ui.common.BackIconButton
import dev.belvovik.mobile.ui.common.RefreshIconButton
import dev.belvovik.mobile.ui.system.SectionCard
import dev.belvovik.mobile.ui.theme.BelvovikAmber
import dev.belvovik.mobile.ui.theme.BelvovikRed

/**
 * Plan meters first, then credit balances, then the token and cost detail for the picked window.
 * The day chips only ask for a window; the selection moves once [UsageStats.days] follows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProviderUsageScreen(
    uiState: ProviderUsageUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSetDays: (Int) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsProviderUsageScreenKt.providerUsageTitle,
                navigationIcon = { BackIconButton(onBack) },
                actions = { RefreshIconButton(onRefresh) },
            )
        },
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(content = ComposableSingletonsProviderUsageScreenKt.planLimitsHeader)
            item { ClaudeCard(uiState.claude) }
            item { WindowedCard("Codex", uiState.codex) }
            item { WindowedCard("Gemini", uiState.gemini) }
            item(content = ComposableSingletonsProviderUsageScreenKt.creditBalancesHeader)
            items(uiState.creditBalances) { CreditBalanceCard(it) }
            item(content = ComposableSingletonsProviderUsageScreenKt.providerComparisonHeader)
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    USAGE_DAY_OPTIONS.forEach { d ->
                        FilterChip(
                            selected = uiState.usage.days == d,
                            onClick = { onSetDays(d) },
                            label = { Text("${d}d") },
                        )
                    }
                }
            }
            if (uiState.detailLoading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            uiState.detailError?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            val usage = uiState.usage
            item {
                UsageRow(
                    "Total (${usage.days}d)",
                    "${formatUsageTokens(usage.totals.tokens)} · ${formatUsageCost(usage.totals.cost)} · " +
                        "${usage.totals.sessionCount} sessions · ${usage.modelCount} models",
                )
            }
            items(usage.agentTotals) { (agent, t) ->
                UsageRow(agent, "${formatUsageTokens(t.tokens)} · ${formatUsageCost(t.cost)} · ${t.sessionCount} sessions")
            }
            // An agent with no models and no projects in the window gets no section.
            usage.perAgent.filterValues { it.models.isNotEmpty() || it.projects.isNotEmpty() }.forEach { (agent, detail) ->
                item { SectionLabel("${agent.replaceFirstChar(Char::uppercase)} by model and project") }
                items(detail.models) { UsageRow(it.model, "${formatUsageTokens(it.tokens)} · ${formatUsageCost(it.cost)}") }
                items(detail.projects) { UsageRow(it.name, "${formatUsageTokens(it.tokens)} · ${formatUsageCost(it.cost)}") }
            }
            if (usage.daily.isNotEmpty()) item { SectionLabel("By day") }
            items(usage.daily) { UsageRow(it.date, "${formatUsageTokens(it.tokens)} · ${formatUsageCost(it.cost)}") }
        }
    }
}

/** A muted heading above a group of rows. */
@Composable
fun SectionLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleSmall,
    )
}

@Composable
private fun ClaudeCard(claude: ClaudePlanUsage) {
    SectionCard(listOfNotNull("Claude", claude.subscriptionType).joinToString(" · ")) {
        if (!claude.available) {
            Unavailable(claude.error)
            return@SectionCard
        }
        Meter(claude.session)
        Meter(claude.weekly)
        if (claude.extraUsageEnabled) {
            // Extra usage is dollars, not a percentage: used against the monthly limit when set.
            val used = formatUsageCost(claude.extraUsedDollars ?: 0.0)
            Text(
                "Extra usage: $used" + (claude.extraLimitDollars?.let { " of ${formatUsageCost(it)}" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun WindowedCard(name: String, usage: WindowedPlanUsage) {
    SectionCard(name) {
        if (!usage.available) Unavailable(usage.reason ?: usage.error) else usage.windows.forEach { Meter(it) }
    }
}

@Composable
private fun Unavailable(why: String?) {
    Text(
        why ?: "No usage reported.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** One window's bar, coloured by [usageSeverity]; a window with no percent shows only its label. */
@Composable
private fun Meter(window: UsageWindow) {
    val percent = window.percent
    val colour = when (percent?.let { usageSeverity(it.toInt()) }) {
        UsageSeverity.RED -> BelvovikRed
        UsageSeverity.AMBER -> BelvovikAmber
        else -> MaterialTheme.colorScheme.primary
    }
    UsageRow(
        window.label,
        listOf(percent?.let { "${it.toInt()}%" }.orEmpty(), formatResetCountdown(window.resetsAt))
            .filter(String::isNotEmpty).joinToString(" · "),
    )
    if (percent != null) {
        LinearProgressIndicator(
            progress = { (percent / 100).toFloat().coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
            color = colour,
        )
    }
}

@Composable
private fun CreditBalanceCard(p: CreditBalanceProvider) {
    SectionCard(p.name) {
        val balance = p.balance?.let { "%.2f %s".format(it, p.unit) } ?: "—"
        val limit = p.limit?.let { " of %.2f".format(it) }.orEmpty()
        UsageRow(p.host, balance + limit, if (p.low) BelvovikRed else Color.Unspecified)
        listOfNotNull(p.error, p.note).forEach {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun UsageRow(label: String, value: String, valueColour: Color = Color.Unspecified) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(value, color = valueColour, style = MaterialTheme.typography.bodyMedium)
    }
}
