/*
 * Renders the app's navigation host, handing it the API client, the three open signals as mutable
 * state, and fresh sign-out and biometric-toggle callbacks built from the shared state on each
 * composition.
 */
package dev.belvovik.mobile

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

import dev.belvovik.mobile.auth.BiometricAuthenticator
import dev.belvovik.mobile.data.TokenStore
import dev.belvovik.mobile.network.ApiClient

import kotlinx.coroutines.CoroutineScope

internal class AppNavHostContent(
    private val apiClient: ApiClient,
    private val openApprovalsSignal: MutableState<Int>,
    private val openGallerySignal: MutableState<Int>,
    private val openServiceApprovalsSignal: MutableState<Int>,
    private val activity: FragmentActivity?,
    private val context: Context,
    private val tokenStore: TokenStore,
    private val biometricUnlocked: MutableState<Boolean>,
    private val credentials: MutableState<TokenStore.Credentials?>,
    private val biometricEnabled: MutableState<Boolean>,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke() {
        // Biometric settings are offered only when a FragmentActivity exists to host the prompt
        // and the device reports support; the null check short-circuits, so isAvailable is not
        // called without one. Reading biometricEnabled.value here ties recomposition to that
        // state, so a toggle refreshes the switch.
        BelvovikNavHost(
            apiClient = apiClient,
            openApprovals = openApprovalsSignal,
            openGallery = openGallerySignal,
            openServiceApprovals = openServiceApprovalsSignal,
            onSignOut = AppSignOutFromNavHost(context, tokenStore, biometricUnlocked, credentials),
            biometricAvailable = activity != null && BiometricAuthenticator.isAvailable(context),
            biometricEnabled = biometricEnabled.value,
            onBiometricToggle = AppBiometricToggle(activity, tokenStore, scope, biometricEnabled),
        )
    }
}
