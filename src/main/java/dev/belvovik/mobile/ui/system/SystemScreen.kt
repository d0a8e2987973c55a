/*
 * Draws a System settings screen from one SystemUiState snapshot: a centred spinner while loading,
 * otherwise a scrolling column with an optional error line, a restart card and a sudo card. Every
 * user action goes out through a callback, and the screen keeps no state of its own beyond the
 * scroll position and the typed password. RestartSection shows exactly one of four layouts,
 * checked in the order restarting, deferred, pending, then idle. SectionCard gives both sections
 * the same titled card frame.
 */
package dev.belvovik.mobile.ui.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import dev.belvovik.mobile.ui.common.MenuIconButton
import dev.belvovik.mobile.ui.common.RefreshIconButton
import dev.belvovik.mobile.ui.theme.BelvovikGreen

/**
 * Stateless entry point: the caller owns SystemUiState and handles every callback. Refresh and the
 * drawer button stay in the top bar in every state, including while loading.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SystemScreen(
    state: SystemUiState,
    onRequestRestart: () -> Unit,
    onConfirmRestart: () -> Unit,
    onDismissRestart: () -> Unit,
    onUnlockSudo: (String) -> Unit,
    onLockSudo: () -> Unit,
    onRefresh: () -> Unit,
    onOpenDrawer: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("System") },
                navigationIcon = { MenuIconButton(onOpenDrawer) },
                actions = { RefreshIconButton(onRefresh) },
            )
        },
    ) { inner ->
        if (state.loading) {
            // While loading, the spinner replaces the whole body, so neither section nor the error
            // line is drawn.
            Column(
                modifier = Modifier.fillMaxSize().padding(inner),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { CircularProgressIndicator() }
            // Leaves the Scaffold content lambda early, so the content Column below is skipped
            // during loading.
            return@Scaffold
        }
        // The Scaffold insets are applied before verticalScroll, so they stay fixed. The 16dp
        // padding after it scrolls together with the content.
        Column(
            modifier =
                Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The screen-level error appears above both cards whenever it is non-null. It is
            // separate from sudoError, which shows inside the sudo card.
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            RestartSection(state, onRequestRestart, onConfirmRestart, onDismissRestart)
            SudoSection(state, onUnlockSudo, onLockSudo)
        }
    }
}

/**
 * Shared card frame: a full-width rounded surfaceVariant panel with the title and the caller's
 * content stacked 10dp apart.
 */
@Composable
internal fun SectionCard(title: String, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * Only the first matching case is drawn, because each branch returns from the card lambda. A
 * deferred restart hides any pending one, and restarting hides both.
 */
@Composable
private fun RestartSection(
    state: SystemUiState,
    onRequestRestart: () -> Unit,
    onConfirmRestart: () -> Unit,
    onDismissRestart: () -> Unit,
) {
    SectionCard("Restart Belvovik") {
        // Once restarting is set, no buttons are shown. The user can only refresh to learn whether
        // the service is back.
        if (state.restarting) {
            Text(
                "Restarting -- it should be back in a few seconds. Pull refresh to check.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            return@SectionCard
        }
        // For example, activeJobs 1 gives "1 active process", activeJobs 3 gives "3 active
        // processes", and 0 gives the "restarting shortly" message instead.
        state.deferred?.let { d ->
            Text(
                if (d.activeJobs > 0) {
                    "Restart approved -- waiting for ${d.activeJobs} active process${if (d.activeJobs == 1) "" else "es"} to finish."
                } else {
                    "Restart approved -- restarting shortly."
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(d.reasonText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            return@SectionCard
        }
        // A pending restart needs an explicit answer. The heading depends only on
        // requestedByAgent.
        state.pending?.let { p ->
            Text(
                if (p.requestedByAgent) "Claude wants to restart Belvovik" else "A restart is pending",
                style = MaterialTheme.typography.bodyMedium,
            )
            // A blank reason is omitted instead of leaving an empty line.
            if (p.reasonText.isNotBlank()) {
                Text(p.reasonText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // The countdown warning appears only when autoRestartInSeconds is non-null. The value
            // is shown as given and is not counted down on screen.
            p.autoRestartInSeconds?.let { secs ->
                Text(
                    "Triggered by an unattended goal run -- restarts on its own in about ${secs}s if you don't respond.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Both buttons are disabled while restartBusy is true, so neither can be pressed
                // again until the state clears it.
                OutlinedButton(
                    onClick = onDismissRestart,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    enabled = !state.restartBusy,
                ) { Text("Dismiss") }
                Button(
                    onClick = onConfirmRestart,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    enabled = !state.restartBusy,
                ) { Text("Restart now") }
            }
            return@SectionCard
        }
        // For example, reasonCount 2 reads "2 changes waiting on a restart". The line is shown
        // only when needsRestart is true.
        if (state.needsRestart) {
            Text(
                "${state.reasonCount} change${if (state.reasonCount == 1) "" else "s"} waiting on a restart.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // In the idle case the request button is always shown, even when needsRestart is false.
        Button(
            onClick = onRequestRestart,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.restartBusy,
        ) { Text("Restart Belvovik") }
    }
}

/**
 * Toggles between a lock button and a password form, based on sudoUnlocked.
 */
@Composable
private fun SudoSection(
    state: SystemUiState,
    onUnlockSudo: (String) -> Unit,
    onLockSudo: () -> Unit,
) {
    SectionCard("Sudo access (System project)") {
        // When unlocked, the remaining time is formatted by formatSeconds and the text turns
        // green. When locked, it uses the muted surface colour.
        Text(
            if (state.sudoUnlocked) {
                "Unlocked -- expires in ${formatSeconds(state.sudoExpiresInSeconds)}."
            } else {
                "Locked. Unlock to let System-project jobs run sudo commands."
            },
            color = if (state.sudoUnlocked) BelvovikGreen else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (state.sudoUnlocked) {
            OutlinedButton(
                onClick = onLockSudo,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.sudoBusy,
            ) { Text("Lock sudo") }
        } else {
            // This state lives only inside the locked branch. Once the section switches to
            // unlocked, the value is dropped, so the field starts empty the next time it is
            // locked.
            var password by remember { mutableStateOf("") }
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Admin password") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                enabled = !state.sudoBusy,
            )
            // The password is passed out first and then cleared from the field. The button stays
            // disabled for empty or whitespace-only input, and while sudoBusy is true.
            Button(
                onClick = {
                    onUnlockSudo(password)
                    password = ""
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.sudoBusy && password.isNotBlank(),
            ) { Text("Unlock sudo") }
        }
        // A sudo error shows under either the lock button or the unlock form.
        state.sudoError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Splits whole seconds into minutes and remaining seconds, and drops the minute part when it is
 * zero. For example, 125 becomes "2m 5s", 45 becomes "45s" and 0 becomes "0s".
 */
private fun formatSeconds(total: Int): String {
    val m = total / 60
    val s = total % 60
    return buildString {
        if (m > 0) append("${m}m ")
        append("${s}s")
    }
}
