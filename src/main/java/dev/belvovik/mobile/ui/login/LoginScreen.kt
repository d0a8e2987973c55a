/*
 * Renders the sign-in flow from the state held by LoginViewModel and forwards every user action
 * back to it, so this file holds no login logic of its own. When Candelaria sign-in is available
 * and local login has not been chosen, it starts the Candelaria activity once on its own and hands
 * the result to handleCandelariaResult. Otherwise it shows the credentials, sequence-lock or MFA
 * form for the current step. All inputs are disabled while state.busy is true, and onAuthenticated
 * runs once for each time the authenticated flag turns true.
 */
package dev.belvovik.mobile.ui.login

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.belvovik.mobile.ui.theme.BelvovikAmber
import dev.candelaria.sdk.android.CandelariaAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    candelariaAuth: CandelariaAuth,
    onAuthenticated: () -> Unit
) {
    // Collection runs only while the lifecycle is at least STARTED, and each new LoginUiState
    // recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Keyed on the flag, so onAuthenticated fires when authenticated becomes true, not on every
    // recomposition. The flag is cleared as the sign-in is handed on, so a sign-in after a
    // sign-out fires it again.
    LaunchedEffect(state.authenticated) {
        if (state.authenticated) {
            viewModel.authenticationHandled()
            onAuthenticated()
        }
    }

    // The launcher is registered during composition. Every activity result is passed on with
    // candelariaAuth, so reading the result happens in the view model rather than here.
    val candelariaLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        viewModel.handleCandelariaResult(candelariaAuth, result)
    }

    // Launch Candelaria sign-in automatically once, unless local login was chosen.
    var autoLaunchAttempted by rememberSaveable { mutableStateOf(false) }
    // Keyed on both flags so the check runs again when the availability check finishes. For
    // example, candelariaAvailable going from false to true with useLocalLogin false starts the
    // launch. The saveable flag lives through recreation such as rotation, so coming back from the
    // Candelaria activity does not start a second automatic launch.
    LaunchedEffect(state.candelariaAvailable, state.useLocalLogin) {
        if (state.candelariaAvailable && !state.useLocalLogin && !autoLaunchAttempted) {
            autoLaunchAttempted = true
            launchCandelaria(viewModel, scope, candelariaLauncher, candelariaAuth)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "BELVOVIK",
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(20)

            // Branch order sets priority: the spinner shows while the check runs, and the
            // Candelaria panel wins over the step forms unless local login was chosen. Steps not
            // listed render nothing.
            when {
                state.candelariaChecking -> CircularProgressIndicator()
                state.candelariaAvailable && !state.useLocalLogin -> CandelariaPanel(
                    state = state,
                    onSignIn = {
                        launchCandelaria(viewModel, scope, candelariaLauncher, candelariaAuth)
                    },
                    onUseLocal = viewModel::useLocalLoginInstead
                )
                else -> when (state.step) {
                    LoginStep.CREDENTIALS -> CredentialsForm(state, viewModel)
                    LoginStep.VAULT -> VaultGate(state, viewModel)
                    LoginStep.MFA -> MfaForm(state, viewModel)
                    else -> Unit
                }
            }

            // Shown under whichever panel is active. It is kept apart from candelariaError, which
            // the Candelaria panel shows itself.
            state.errorMessage?.let { err ->
                Spacer(12)
                Text(err, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * Used by both the automatic launch and the manual button, so both paths reset the error the same
 * way.
 */
private fun launchCandelaria(
    viewModel: LoginViewModel,
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    candelariaAuth: CandelariaAuth
) {
    // Clearing the error first switches the panel text back to the redirect message while the
    // activity opens.
    viewModel.clearCandelariaError()
    // The intent is built inside a coroutine on the screen's scope, which is cancelled if the
    // screen leaves composition.
    scope.launch { launcher.launch(candelariaAuth.createLoginIntent()) }
}

@Composable
private fun CandelariaPanel(
    state: dev.belvovik.mobile.ui.login.LoginUiState,
    onSignIn: () -> Unit,
    onUseLocal: () -> Unit
) {
    // The wording depends only on whether a Candelaria error is present. Null means a redirect is
    // assumed to be under way.
    Text(
        if (state.candelariaError != null) "Sign in with your Candelaria account."
        else "Redirecting to Candelaria…",
        style = MaterialTheme.typography.bodyMedium
    )
    Spacer(16)
    Button(onClick = onSignIn, modifier = Modifier.fillMaxWidth()) {
        Text("Sign in with Candelaria")
    }
    state.candelariaError?.let { err ->
        Spacer(8)
        Text(err, color = MaterialTheme.colorScheme.error)
    }
    Spacer(16)
    TextButton(onClick = onUseLocal) {
        Text("Use BELVOVIK password instead")
    }
}

@Composable
private fun CredentialsForm(
    state: dev.belvovik.mobile.ui.login.LoginUiState,
    viewModel: LoginViewModel
) {
    // Both fields lock while busy, so the submitted values cannot change during the request.
    OutlinedTextField(
        value = state.serverUrl,
        onValueChange = viewModel::updateServerUrl,
        label = { Text("Server URL") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        enabled = !state.busy
    )
    Spacer(10)
    OutlinedTextField(
        value = state.password,
        onValueChange = viewModel::updatePassword,
        label = { Text("Password") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        enabled = !state.busy,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
    )
    Spacer(16)
    Button(
        onClick = viewModel::submitCredentials,
        enabled = !state.busy,
        modifier = Modifier.fillMaxWidth()
    ) {
        // The button keeps its size and swaps its label for a small spinner while the request
        // runs.
        if (state.busy) BusyIndicator() else Text("Sign in")
    }
}

@Composable
private fun VaultGate(
    state: dev.belvovik.mobile.ui.login.LoginUiState,
    viewModel: LoginViewModel
) {
    Text("Sequence lock", style = MaterialTheme.typography.titleMedium)
    Text(
        "Trace the marked path. Answer with the keypad.",
        style = MaterialTheme.typography.bodySmall
    )
    Spacer(12)

    // Keyed on the encoded string, so the image is decoded again only when a new puzzle arrives,
    // not on each keypad tap. The value is null when there is no image or the bytes do not decode,
    // and the spinner then stays.
    val bitmap = remember(state.vaultImagePngBase64) {
        state.vaultImagePngBase64?.let { decodeBase64Png(it) }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Sequence lock puzzle",
                modifier = Modifier.fillMaxSize()
            )
        } else {
            CircularProgressIndicator()
        }
    }

    Spacer(12)
    // One symbol for each expected digit, filled for digits already entered. For example, an
    // expected length of 4 with "12" entered gives "● ● ○ ○". Extra entered digits are not shown,
    // and a length of 0 gives an empty string.
    val dots = buildString {
        repeat(state.vaultExpectedLength) { i ->
            append(if (i < state.vaultEntered.length) "●" else "○")
            if (i != state.vaultExpectedLength - 1) append(" ")
        }
    }
    Text(dots, color = BelvovikAmber, style = MaterialTheme.typography.titleLarge)

    Spacer(12)
    // In three columns these twelve keys form rows 1 2 3, 4 5 6, ⌫ 7 8, 9 ← 0. Changing the list
    // order changes the layout.
    val keys = listOf("1", "2", "3", "4", "5", "6", "⌫", "7", "8", "9", "←", "0")
    // The fixed 200dp height holds all four rows of keys.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier
            .height(200.dp)
            .fillMaxWidth(),
        contentPadding = PaddingValues(4.dp)
    ) {
        // "⌫" clears the whole entry and "←" removes one digit. Every other key passes its single
        // character to vaultAddDigit.
        items(keys) { key ->
            OutlinedButton(
                onClick = {
                    when (key) {
                        "⌫" -> viewModel.vaultClear()
                        "←" -> viewModel.vaultBackspace()
                        else -> viewModel.vaultAddDigit(key.first())
                    }
                },
                modifier = Modifier
                    .padding(4.dp)
                    .fillMaxWidth(),
                enabled = !state.busy
            ) {
                Text(key)
            }
        }
    }
}

@Composable
private fun MfaForm(
    state: dev.belvovik.mobile.ui.login.LoginUiState,
    viewModel: LoginViewModel
) {
    Text("6-digit code or backup code", style = MaterialTheme.typography.bodySmall)
    Spacer(8)
    // The NumberPassword keyboard masks the input and offers a numeric pad. Every change still
    // goes through updateMfaCode as typed text.
    OutlinedTextField(
        value = state.mfaCode,
        onValueChange = viewModel::updateMfaCode,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        enabled = !state.busy,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
    )
    Spacer(16)
    Button(
        onClick = viewModel::submitMfa,
        enabled = !state.busy,
        modifier = Modifier.fillMaxWidth()
    ) {
        if (state.busy) BusyIndicator() else Text("Verify")
    }
}

@Composable
private fun BusyIndicator() {
    // The onPrimary colour keeps the spinner visible on the button's primary background.
    CircularProgressIndicator(
        modifier = Modifier.height(20.dp),
        color = MaterialTheme.colorScheme.onPrimary
    )
}

@Composable
private fun Spacer(heightDp: Int) {
    // Keeps the vertical gaps of the Column in whole dp. Inside this file the name is used instead
    // of Compose's own Spacer.
    Box(Modifier.height(heightDp.dp))
}

private fun decodeBase64Png(base64: String): Bitmap? {
    val bytes = Base64.decode(base64, Base64.DEFAULT)
    // BitmapFactory returns null when the bytes are not a decodable image, and VaultGate then
    // keeps showing its spinner.
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
