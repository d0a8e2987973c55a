/*
 * Completes a first sign-in: copies what TokenStore.load() returns into the credentials state,
 * marks the session unlocked and just authenticated, and turns the biometric state off without
 * touching the stored flag.
 */
package dev.belvovik.mobile

import androidx.compose.runtime.MutableState

import dev.belvovik.mobile.data.TokenStore

internal class AppInitialSignIn(
    private val tokenStore: TokenStore,
    private val biometricUnlocked: MutableState<Boolean>,
    private val credentials: MutableState<TokenStore.Credentials?>,
    private val biometricEnabled: MutableState<Boolean>,
    private val justAuthenticated: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        credentials.value = tokenStore.load()
        biometricEnabled.value = false
        justAuthenticated.value = true
        biometricUnlocked.value = true
    }
}
