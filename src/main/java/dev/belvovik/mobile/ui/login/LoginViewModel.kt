package dev.belvovik.mobile.ui.login

import androidx.activity.result.ActivityResult
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.belvovik.mobile.data.TokenStore
import dev.belvovik.mobile.network.ApiError
import dev.belvovik.mobile.network.LoginSession
import dev.candelaria.sdk.android.CandelariaAuth
import dev.candelaria.sdk.core.OAuthError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the login + vault flow. Network work runs on the viewModelScope and
 * its outcome is published through [state].
 */
class LoginViewModel(
    private val tokenStore: TokenStore,
    private val deviceProfile: String,
) : ViewModel() {

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state

    private var session: LoginSession? = null
    private var pendingChallengeId: String? = null

    /**
     * Probe whether the typed server has Candelaria configured and reachable,
     * so the login screen can offer the Candelaria button. Any failure counts
     * as not configured.
     */
    private fun checkCandelaria() {
        val base = _state.value.serverUrl.trim().trimEnd()
        viewModelScope.launch {
            val configured = try {
                val status = LoginSession(base).candelariaStatus()
                status.configured && status.reachable
            } catch (_: Exception) {
                false
            }
            // A probe of a URL the user has since changed is dropped.
            _state.update {
                if (it.serverUrl.trim().trimEnd() != base) it
                else it.copy(candelariaAvailable = configured, candelariaChecking = false)
            }
        }
    }

    /** Switch the login screen to the local password flow. */
    fun useLocalLoginInstead() {
        _state.update { it.copy(useLocalLogin = true) }
    }

    /** Clear the Candelaria error message. */
    fun clearCandelariaError() {
        _state.update { it.copy(candelariaError = null) }
    }

    /**
     * Finish a Candelaria login: the SDK turns [result] into the user's ID
     * token, which is exchanged at the server for an API token and stored.
     */
    fun handleCandelariaResult(auth: CandelariaAuth, result: ActivityResult) {
        viewModelScope.launch {
            try {
                val login = auth.handleLoginResult(result)
                val idToken = login.tokenSet.idToken
                    ?: throw IllegalStateException("Candelaria did not return an ID token")
                val base = _state.value.serverUrl.trim().trimEnd()
                val minted = LoginSession(base).candelariaMobileToken(idToken, deviceProfile)
                tokenStore.save(TokenStore.Credentials(base, minted.token, minted.id))
                _state.update { it.copy(authenticated = true) }
            } catch (e: OAuthError) {
                // access_denied is treated as a cancellation and shows no error.
                val message = if (e.code == "access_denied") null
                    else e.description ?: e.code
                _state.update { it.copy(candelariaError = message) }
            } catch (e: Exception) {
                _state.update { it.copy(candelariaError = messageFor(e)) }
            }
        }
    }

    /**
     * The screen has handed the sign-in on: clear the flag, so the next sign-in is reported too,
     * and go back to the first step, where a sign-in after a sign-out starts.
     */
    fun authenticationHandled() = _state.update { it.copy(authenticated = false, step = LoginStep.CREDENTIALS) }

    fun updateServerUrl(value: String) {
        _state.update { it.copy(serverUrl = value) }
        checkCandelaria()
    }

    fun updatePassword(value: String) = _state.update { it.copy(password = value) }

    fun updateMfaCode(value: String) = _state.update { it.copy(mfaCode = value) }

    /** Step 1: validate the form and load the vault challenge. */
    fun submitCredentials() {
        val url = _state.value.serverUrl.trim().trimEnd()
        val password = _state.value.password
        if (url.isEmpty() || password.isEmpty()) {
            _state.update { it.copy(errorMessage = "Server URL and password are required.") }
            return
        }
        session = LoginSession(url)
        loadVaultChallenge()
    }

    private fun loadVaultChallenge() {
        val active = session ?: return
        _state.update { it.copy(busy = true, errorMessage = null, vaultEntered = "") }
        viewModelScope.launch {
            try {
                val challenge = active.vaultChallenge()
                pendingChallengeId = challenge.challengeId
                _state.update {
                    it.copy(
                        busy = false,
                        step = LoginStep.VAULT,
                        vaultImagePngBase64 = challenge.imagePngBase64,
                        vaultExpectedLength = challenge.length,
                        vaultEntered = "",
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(busy = false, errorMessage = messageFor(e)) }
            }
        }
    }

    // --- vault keypad ------------------------------------------------------

    /** Append a digit; a full sequence is submitted automatically. */
    fun vaultAddDigit(digit: Char) {
        val current = _state.value
        if (current.busy || current.vaultEntered.length >= current.vaultExpectedLength) return
        val next = current.vaultEntered + digit
        _state.update { it.copy(vaultEntered = next) }
        if (next.length == current.vaultExpectedLength) submitVaultSequence(next)
    }

    fun vaultBackspace() {
        if (_state.value.busy) return
        _state.update { it.copy(vaultEntered = it.vaultEntered.dropLast(1)) }
    }

    fun vaultClear() {
        if (_state.value.busy) return
        _state.update { it.copy(vaultEntered = "") }
    }

    /**
     * Verify the full sequence, then log in with the password. If the
     * verification fails, a new challenge is loaded and the user retypes the
     * sequence.
     */
    private fun submitVaultSequence(sequence: String) {
        val active = session ?: return
        val challengeId = pendingChallengeId ?: return
        _state.update { it.copy(busy = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                active.vaultSolve(challengeId, sequence)
            } catch (e: Exception) {
                loadVaultChallenge()
                _state.update { it.copy(errorMessage = messageFor(e)) }
                return@launch
            }
            _state.update { it.copy(step = LoginStep.CREDENTIALS) }
            try {
                submitPassword(active)
            } catch (e: Exception) {
                onAuthError(e)
            }
        }
    }

    /** Step 2 + 3: password, then token minting. */
    private suspend fun submitPassword(active: LoginSession) {
        val password = _state.value.password
        val attempt = active.login(password)
        if (attempt.mfaRequired) {
            _state.update { it.copy(busy = false, step = LoginStep.MFA) }
        } else {
            mintToken(active)
        }
    }

    fun submitMfa() {
        val active = session ?: return
        val code = _state.value.mfaCode.trim()
        if (code.isEmpty()) {
            _state.update { it.copy(errorMessage = "Enter your MFA code.") }
            return
        }
        _state.update { it.copy(busy = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                active.loginMfa(code)
            } catch (e: Exception) {
                onAuthError(e)
                return@launch
            }
            try {
                mintToken(active)
            } catch (e: Exception) {
                onAuthError(e)
            }
        }
    }

    private suspend fun mintToken(active: LoginSession) {
        val token = active.createToken(deviceProfile)
        tokenStore.save(TokenStore.Credentials(active.baseUrl, token.token, token.id))
        _state.update { it.copy(busy = false, authenticated = true) }
    }

    /** Route a login-step failure to the right screen and message. */
    private fun onAuthError(e: Exception) {
        val message = messageFor(e)
        if (message.contains("pending", ignoreCase = true)) {
            // Drop the session and send the user back to the password step.
            session = null
            _state.update {
                it.copy(
                    busy = false,
                    step = LoginStep.CREDENTIALS,
                    mfaCode = "",
                    errorMessage = "$message -- re-enter your password below.",
                )
            }
        } else {
            _state.update { it.copy(busy = false, errorMessage = message) }
        }
    }

    private fun messageFor(e: Exception): String {
        var message = e.message ?: "something went wrong"
        if (e is ApiError && e.statusCode == 423) {
            message = "Account locked: $message"
        }
        return message
    }
}
