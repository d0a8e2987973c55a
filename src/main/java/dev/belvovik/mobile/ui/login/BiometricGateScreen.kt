/*
 * Gates the app behind a biometric check and offers a dialog for opting into biometric unlock.
 * BiometricGateScreen prompts once on entry through a LaunchedEffect, and again on each button
 * tap, through a local attempt function. That function runs BiometricAuthenticator.authenticate in
 * the composition's coroutine scope. The busy and error states it keeps drive the button label,
 * the button's enabled flag and the error text. BiometricOptInDialog holds no state and only
 * forwards its two choices to the caller.
 */
package dev.belvovik.mobile.ui.login

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import dev.belvovik.mobile.auth.BiometricAuthenticator
import kotlinx.coroutines.launch

/**
 * Calls onUnlocked only after a Success result; Cancelled leaves the screen as it was, and Failed
 * shows its message above the retry button. onSignOut is wired straight to the text button.
 */
@Composable
fun BiometricGateScreen(
    onUnlocked: () -> Unit,
    onSignOut: () -> Unit,
) {
    val context = LocalContext.current
    // A context that is not a FragmentActivity gives null here, and attempt then returns at once
    // without changing busy or error.
    val activity = context as? FragmentActivity
    val scope = rememberCoroutineScope()
    // busy is set before the prompt starts and cleared once a result arrives, so the button stays
    // disabled and reads "Waiting..." for the whole prompt.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun attempt() {
        val act = activity ?: return
        busy = true
        // Clearing the previous message here hides an old failure while a new prompt runs.
        error = null
        scope.launch {
            when (val result = BiometricAuthenticator.authenticate(
                act,
                "Unlock Belvovik",
                "Confirm it's you to continue",
            )) {
                is BiometricAuthenticator.Result.Success -> onUnlocked()
                is BiometricAuthenticator.Result.Cancelled -> Unit
                is BiometricAuthenticator.Result.Failed -> error = result.message
            }
            // Runs after every result kind, including Success, so the button is enabled again once
            // the prompt ends.
            busy = false
        }
    }

    // Auto-prompt on first arrival.
    LaunchedEffect(Unit) { attempt() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("BELVOVIK", style = MaterialTheme.typography.headlineMedium)
            Box(Modifier.height(20.dp))
            Text("Locked -- unlock to continue", style = MaterialTheme.typography.bodyMedium)
            error?.let {
                Box(Modifier.height(12.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            Box(Modifier.height(20.dp))
            Button(
                onClick = { attempt() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) {
                Text(if (busy) "Waiting..." else "Try again")
            }
            Box(Modifier.height(8.dp))
            TextButton(onClick = onSignOut) {
                Text("Sign out")
            }
        }
    }
}

/**
 * Asks whether biometric unlock should be enabled.
 */
@Composable
fun BiometricOptInDialog(
    onEnable: () -> Unit,
    onSkip: () -> Unit,
) {
    // Tapping outside the dialog or pressing back counts the same as "Not now".
    AlertDialog(
        onDismissRequest = onSkip,
        confirmButton = {
            TextButton(onClick = onEnable) {
                Text("Enable")
            }
        },
        dismissButton = {
            TextButton(onClick = onSkip) {
                Text("Not now")
            }
        },
        title = {
            Text("Use fingerprint or face to log in?")
        },
        text = {
            Text(
                "Next time, sign in with the biometric instead of " +
                    "your password.",
            )
        },
    )
}
