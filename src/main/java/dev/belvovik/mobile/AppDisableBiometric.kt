/*
 * Turns biometric sign-in off without any prompt: clears the persisted flag in TokenStore and the
 * Compose state, and resets justAuthenticated to false.
 */
package dev.belvovik.mobile

import androidx.compose.runtime.MutableState

import dev.belvovik.mobile.data.TokenStore

internal class AppDisableBiometric(
    private val tokenStore: TokenStore,
    private val biometricEnabled: MutableState<Boolean>,
    private val justAuthenticated: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        tokenStore.biometricEnabled = false
        biometricEnabled.value = false
        justAuthenticated.value = false
    }
}
