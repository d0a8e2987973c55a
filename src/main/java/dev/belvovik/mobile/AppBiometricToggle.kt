/*
 * Flips the biometric sign-in setting on click: switching off writes the stored flag and the
 * Compose state directly, while switching on launches a confirmation prompt in the given scope.
 */
package dev.belvovik.mobile

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

import dev.belvovik.mobile.data.TokenStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AppBiometricToggle(
    private val activity: FragmentActivity?,
    private val tokenStore: TokenStore,
    private val scope: CoroutineScope,
    private val biometricEnabled: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // With no activity to host a prompt, the click does nothing, even to switch off.
        activity ?: return
        if (biometricEnabled.value) {
            tokenStore.biometricEnabled = false
            biometricEnabled.value = false
        } else {
            scope.launch {
                AppEnableBiometricPrompt(activity, tokenStore, biometricEnabled).invoke()
            }
        }
    }
}
