package dev.belvovik.mobile.ui.elevation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.belvovik.mobile.ui.common.BackIconButton
import dev.belvovik.mobile.ui.theme.BelvovikGreen

/**
 * One agent request with Approve and Deny; once a decision is sent the buttons give way to a
 * confirmation, and a failed one shows its error with the buttons still there.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApprovalDetailScreen(
    state: ApprovalDetailUiState,
    onApprove: () -> Unit,
    onDeny: () -> Unit,
    onBack: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsApprovalDetailScreenKt.approvalTitle,
                navigationIcon = { BackIconButton(onBack) },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier.fillMaxSize().padding(inner).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            state.request?.let { RequestSummary(it) }
            if (state.loading) CircularProgressIndicator()
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (state.decided) {
                Text("Decision sent.", color = BelvovikGreen)
            } else if (state.request != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = onDeny,
                        enabled = !state.deciding,
                        content = ComposableSingletonsApprovalDetailScreenKt.denyLabel,
                    )
                    Button(
                        onClick = onApprove,
                        enabled = !state.deciding,
                        content = ComposableSingletonsApprovalDetailScreenKt.approveLabel,
                    )
                }
            }
        }
    }
}
