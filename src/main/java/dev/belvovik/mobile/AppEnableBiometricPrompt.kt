/*
 * Asks the user to pass a biometric check and turns biometric sign-in on only after the check
 * succeeds.
 */
package dev.belvovik.mobile

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

import dev.belvovik.mobile.auth.BiometricAuthenticator
import dev.belvovik.mobile.data.TokenStore

internal class AppEnableBiometricPrompt(
    private val activity: FragmentActivity,
    private val tokenStore: TokenStore,
    private val biometricEnabled: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val result = BiometricAuthenticator.authenticate(
            activity,
            "Confirm biometric unlock",
            "Verify to enable biometric sign-in",
        )
        // Any result other than Success leaves both the stored flag and the Compose state
        // unchanged.
        if (result is BiometricAuthenticator.Result.Success) {
            tokenStore.biometricEnabled = true
            biometricEnabled.value = true
        }
    }
}
