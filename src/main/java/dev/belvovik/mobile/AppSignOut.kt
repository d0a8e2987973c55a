/*
 * Signs the user out by delegating to the shared signOut function with the context, the token
 * store, and the unlock and credentials states.
 */
package dev.belvovik.mobile

import android.content.Context

import androidx.compose.runtime.MutableState

import dev.belvovik.mobile.data.TokenStore

internal class AppSignOut(
    private val context: Context,
    private val tokenStore: TokenStore,
    private val biometricUnlocked: MutableState<Boolean>,
    private val credentials: MutableState<TokenStore.Credentials?>,
) : () -> Unit {
    override fun invoke() {
        signOut(context, tokenStore, biometricUnlocked, credentials)
    }
}
