package dev.belvovik.mobile.ui.nav

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.belvovik.mobile.ui.theme.BelvovikAmber
import dev.belvovik.mobile.ui.theme.BelvovikRed
import dev.belvovik.mobile.ui.usage.ProviderUsageUiState
import dev.belvovik.mobile.ui.usage.UsageSeverity
import dev.belvovik.mobile.ui.usage.usageSeverity

/**
 * The side drawer: one row per [DrawerDestination] (the current one selected), the plan-usage
 * meter that opens the usage screen, the biometric toggle where the device can do it, and Sign out.
 */
@Composable
fun AppDrawer(
    currentDestination: DrawerDestination?,
    onNavigate: (DrawerDestination) -> Unit,
    onSignOut: () -> Unit,
    biometricAvailable: Boolean,
    biometricEnabled: Boolean,
    onToggleBiometric: () -> Unit,
    providerUsage: ProviderUsageUiState,
    onOpenProviderUsage: () -> Unit,
) {
    ModalDrawerSheet {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
            Text("BELVOVIK", Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
            DrawerDestination.entries.forEach { destination ->
                NavigationDrawerItem(
                    label = { Text(destination.label) },
                    selected = destination == currentDestination,
                    onClick = { onNavigate(destination) },
                    icon = { DrawerDestinationIcon(destination)() },
                )
            }
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            UsageMeter(providerUsage, onOpenProviderUsage)
            if (biometricAvailable) {
                TextButton(onClick = onToggleBiometric, modifier = Modifier.fillMaxWidth()) {
                    with(BiometricUnlockItem(biometricEnabled)) { invoke() }
                }
            }
            TextButton(
                onClick = onSignOut,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsAppDrawerKt.signOutRow,
            )
        }
    }
}

/**
 * One bar per provider at its binding (highest) window, coloured by [usageSeverity]; a provider
 * with no meter shows a dash. A tap opens the usage screen.
 */
@Composable
private fun UsageMeter(usage: ProviderUsageUiState, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Plan usage", style = MaterialTheme.typography.labelLarge)
        listOf(
            "Claude" to usage.claude.meterPercent,
            "Codex" to usage.codex.meterPercent,
            "Gemini" to usage.gemini.meterPercent,
        ).forEach { (name, percent) ->
            Text("$name: " + (percent?.let { "${it.toInt()}%" } ?: "—"), style = MaterialTheme.typography.bodySmall)
            if (percent != null) {
                LinearProgressIndicator(
                    progress = { (percent / 100).toFloat().coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                    color = when (usageSeverity(percent.toInt())) {
                        UsageSeverity.RED -> BelvovikRed
                        UsageSeverity.AMBER -> BelvovikAmber
                        UsageSeverity.NORMAL -> MaterialTheme.colorScheme.primary
                    },
                )
            }
        }
    }
}
