/*
 * Turns biometric sign-in on without any prompt: sets the persisted flag in TokenStore and the
 * Compose state, and resets justAuthenticated to false.
 */
package dev.belvovik.mobile

import androidx.compose.runtime.MutableState

import dev.belvovik.mobile.data.TokenStore

internal class AppEnableBiometric(
    private val tokenStore: TokenStore,
    private val biometricEnabled: MutableState<Boolean>,
    private val justAuthenticated: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        tokenStore.biometricEnabled = true
        biometricEnabled.value = true
        justAuthenticated.value = false
    }
}
