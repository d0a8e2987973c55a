package dev.belvovik.mobile.ui.elevation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.belvovik.mobile.ui.common.MenuIconButton
import dev.belvovik.mobile.ui.common.RefreshIconButton
import dev.belvovik.mobile.ui.common.formatRelativeTime

/**
 * The approvals screen: the AGENT tab lists pending agent requests (a tap opens one), the SERVICE
 * tab holds [ServiceApprovalsContent]. The selected tab lives with the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ElevationRequestsScreen(
    viewModel: ElevationRequestsViewModel,
    serviceViewModel: ServiceApprovalsViewModel,
    selectedTab: ApprovalsTab,
    onSelectTab: (ApprovalsTab) -> Unit,
    onOpenDrawer: () -> Unit,
    onOpenRequest: (String) -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val serviceState by serviceViewModel.state.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsElevationRequestsScreenKt.approvalsTitle,
                navigationIcon = { MenuIconButton(onOpenDrawer) },
                actions = {
                    RefreshIconButton(if (selectedTab == ApprovalsTab.AGENT) viewModel::refresh else serviceViewModel::refresh)
                },
            )
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            TabRow(selectedTabIndex = selectedTab.ordinal) {
                ApprovalsTab.entries.forEach { tab ->
                    Tab(selected = tab == selectedTab, onClick = { onSelectTab(tab) }, text = { Text(tab.label) })
                }
            }
            when (selectedTab) {
                ApprovalsTab.AGENT -> AgentRequests(state, viewModel, onOpenRequest)
                ApprovalsTab.SERVICE -> ServiceApprovalsContent(
                    state = serviceState,
                    onApprove = serviceViewModel::approve,
                    onDeny = serviceViewModel::deny,
                    onHistoryFilter = serviceViewModel::setHistoryFilter,
                )
            }
        }
    }
}

@Composable
private fun AgentRequests(
    state: ElevationRequestsUiState,
    viewModel: ElevationRequestsViewModel,
    onOpenRequest: (String) -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        when {
            state.loading && state.requests.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                state.error?.let { error -> item { Text(error, color = MaterialTheme.colorScheme.error) } }
                if (state.requests.isEmpty()) item { Text("No pending requests.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                items(state.requests, key = { it.id }) { request ->
                    Card(Modifier.fillMaxWidth().clickable { onOpenRequest(request.id) }) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            RequestSummary(request)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                val idle = request.id !in state.decidingIds
                                OutlinedButton(
                                    onClick = { viewModel.deny(request.id) },
                                    enabled = idle,
                                    content = ComposableSingletonsElevationRequestsScreenKt.denyLabel,
                                )
                                Button(
                                    onClick = { viewModel.approve(request.id) },
                                    enabled = idle,
                                    content = ComposableSingletonsElevationRequestsScreenKt.approveLabel,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The action, where it comes from, why, its risk and when it was asked; the detail shows it too. */
@Composable
internal fun RequestSummary(request: ElevationRequestUi) {
    Text(request.action, style = MaterialTheme.typography.titleSmall)
    Text(
        "${request.projectName} · ${request.workspaceTitle}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    if (request.reason.isNotBlank()) Text(request.reason, style = MaterialTheme.typography.bodyMedium)
    Text(
        "Risk: ${request.risk} · requested ${formatRelativeTime(request.requestedAt)}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
