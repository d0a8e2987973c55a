/*
 * Runs LoginScreen with a real LoginViewModel and TokenStore against a StubServer, covering
 * password sign-in with the vault keypad and MFA code, server errors, a locked account and the
 * CandelariaAuth activity flow. open must come first in each test: it sets whether the server
 * advertises Candelaria sign-in, starts the server, composes the screen and types the server URL.
 * Network answers reach the UI through the main looper, so until idles it on every poll. Tests
 * then read server.sessions and the tokens array to tie what the UI did to server state, and check
 * what TokenStore saved.
 */
package dev.belvovik.mobile.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.belvovik.mobile.data.TokenStore
import dev.belvovik.stub.StubServer
import dev.candelaria.sdk.android.CandelariaAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** LoginScreen with its view model against the stand-in server: password, vault, MFA, Candelaria. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1000dp")
class LoginScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Not started here, because open must change the candelaria setting in the store before the
     * server starts.
     */
    private val server = StubServer(StubServer.defaultSeed())
    private lateinit var store: TokenStore
    /**
     * Counts calls to LoginScreen's success callback.
     */
    private var authenticated = 0

    @After
    fun stop() = server.shutdown()

    private fun open(candelaria: Boolean = false) {
        server.store.getJSONObject("candelaria").put("configured", candelaria)
        server.start()
        store = TokenStore(rule.activity)
        // The profile name passed here must end up on the token the server mints, as the first
        // test checks.
        val viewModel = LoginViewModel(store, "test-phone")
        val auth = CandelariaAuth(rule.activity)
        rule.setContent { LoginScreen(viewModel, auth) { authenticated++ } }
        rule.onNodeWithText("Server URL").performTextReplacement(server.url)
    }

    /** Waits with the main looper running, where the network answers land. */
    private fun until(condition: () -> Boolean) =
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Only enabled nodes count, so a label on a busy, disabled control does not end the wait.
     */
    private fun waitFor(text: String) =
        until { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    /**
     * single() throws unless there is exactly one session, so each test must use just one login
     * session.
     */
    private fun challengeId() = synchronized(server.store) { server.sessions.values.single().challengeId }

    private fun signIn(password: String) {
        rule.onNodeWithText("Password").performTextReplacement(password)
        rule.onNodeWithText("Sign in").performClick()
    }

    /** Types [digits] on the vault keypad once it is ready (not busy). */
    private fun typeDigits(digits: String) {
        // Waiting for an enabled 0 key means the keypad is ready for input.
        waitFor("0")
        digits.forEach { rule.onNodeWithText("$it").performClick() }
    }

    @Test
    fun signsInThroughVaultAndMfaAfterAnEmptyFormAndAWrongSequence() {
        open()
        rule.onNodeWithText("Sign in").performClick()
        rule.onNodeWithText("Server URL and password are required.").assertExists()

        signIn("correct horse")
        // Typing no digits only waits for the keypad, so the challenge id read next belongs to the
        // session the password opened.
        typeDigits("")
        val first = challengeId()
        typeDigits("9999")
        // Waiting again lets the answer to the wrong sequence arrive, so a new challenge exists
        // before it is compared.
        typeDigits("")
        rule.onNodeWithText("wrong sequence").assertExists()
        assertNotEquals(first, challengeId())
        typeDigits("4071")
        waitFor("Verify")
        rule.onNode(hasSetTextAction()).performTextReplacement("246810")
        rule.onNodeWithText("Verify").performClick()
        until { authenticated == 1 }

        val saved = store.load()!!
        assertEquals(server.url, saved.serverUrl)
        val minted = synchronized(server.store) { server.store.getJSONArray("tokens").let { it.getJSONObject(it.length() - 1) } }
        // The last entry in tokens is the one this sign-in minted; its id, secret and profile must
        // match what was saved.
        assertEquals(listOf(saved.tokenId, saved.token, "test-phone"), listOf("id", "token", "profile").map(minted::getString))
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndALockedAccountSaysSo() {
        open()
        signIn("wrong")
        typeDigits("4071")
        waitFor("invalid password")
        // Setting failed_logins to lock_after makes the next attempt hit the lock, even with the
        // right password.
        synchronized(server.store) { server.store.put("failed_logins", server.store.getInt("lock_after")) }
        signIn("correct horse")
        typeDigits("4071")
        waitFor("Account locked: account locked")
        assertNull(store.load())
    }

    @Test
    fun candelariaResultSignsInAndACancelShowsNoError() {
        open(candelaria = true)
        val activity = shadowOf(rule.activity)
        // Waits until CandelariaAuth has launched its activity, then returns the given result code
        // with an id_token extra, which is null when none is given.
        fun answer(resultCode: Int, idToken: String? = null) {
            until { activity.peekNextStartedActivityForResult() != null }
            val launched = activity.nextStartedActivityForResult.intent
            activity.receiveResult(launched, resultCode, Intent().putExtra("id_token", idToken))
        }

        // The first launch happens without a tap, once the screen opens; cancelling it leaves the
        // redirect text and no error.
        answer(Activity.RESULT_CANCELED)
        rule.onNodeWithText("Redirecting to Candelaria…").assertExists()
        rule.onNodeWithText("Sign in with Candelaria").performClick()
        // The server rejects an unknown id token, so an error shows and nothing is saved.
        answer(Activity.RESULT_OK, "forged-token")
        waitFor("invalid id token")
        assertNull(store.load())
        rule.onNodeWithText("Sign in with Candelaria").performClick()
        answer(Activity.RESULT_OK, "candelaria-id-token")
        until { authenticated == 1 }
        // Only the accepted id token signs in, and the saved credentials carry this server's URL.
        assertEquals(server.url, store.load()!!.serverUrl)
    }
}
