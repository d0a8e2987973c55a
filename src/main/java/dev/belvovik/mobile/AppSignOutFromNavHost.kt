/*
 * Sign-out callback for the navigation host; it makes the same signOut call as AppSignOut, with
 * the same context, token store and unlock and credentials states.
 */
package dev.belvovik.mobile

import android.content.Context

import androidx.compose.runtime.MutableState

import dev.belvovik.mobile.data.TokenStore

internal class AppSignOutFromNavHost(
    private val context: Context,
    private val tokenStore: TokenStore,
    private val biometricUnlocked: MutableState<Boolean>,
    private val credentials: MutableState<TokenStore.Credentials?>,
) : () -> Unit {
    override fun invoke() {
        signOut(context, tokenStore, biometricUnlocked, credentials)
    }
}
