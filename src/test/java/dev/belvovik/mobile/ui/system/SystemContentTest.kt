/*
 * Tests SystemContent's restart banner and sudo controls against a StubServer whose seed holds a
 * pending restart. show runs before each test: it hosts the screen in a one-route NavHost and
 * waits for the restart's text to load, and stop shuts the server down afterwards. Tests click
 * through the UI, wait for status text by substring, then read the restart object in server.store
 * under its lock to see whether the pending entry was cleared.
 */
package dev.belvovik.mobile.ui.system

import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.belvovik.mobile.SystemContent
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.stub.StubServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class SystemContentTest {
    @get:Rule
    val rule = createComposeRule()

    private val server = StubServer(StubServer.defaultSeed()).apply { start() }

    @Before
    fun show() {
        // The seeded token, so every request is accepted.
        val apiClient = ApiClient(server.url, "seed-token")
        rule.setContent {
            val scope = rememberCoroutineScope()
            val drawerState = rememberDrawerState(DrawerValue.Closed)
            NavHost(rememberNavController(), startDestination = "system") {
                composable("system") { SystemContent(apiClient, scope, drawerState) }
            }
        }
        rule.waitUntilAtLeastOneExists(hasText("Updated the agent runner"), 5_000)
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Scrolls first because the control may sit below the visible part of the scrollable screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Substring match, so the wait ignores the rest of a status line.
     */
    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 5_000)

    /**
     * True while the stored restart object still has a pending key; confirming and dismissing must
     * both remove it.
     */
    private fun pending() = synchronized(server.store) { server.store.getJSONObject("restart").has("pending") }

    @Test
    fun confirmingThePendingRestartShowsItUnderWay() {
        // The seeded restart request is shown as a banner.
        rule.onNodeWithText("Claude wants to restart Belvovik").assertExists()
        click("Restart now")
        waitFor("Restarting -- it should be back")
        assertFalse(pending())
    }

    @Test
    fun dismissingClearsTheRestartAndSudoUnlocksOnlyWithItsPasswordThenLocks() {
        click("Dismiss")
        // Dismissing removes the banner's text from the screen.
        rule.waitUntilDoesNotExist(hasText("Updated the agent runner"), 5_000)
        assertFalse(pending())

        // A wrong password must be refused by the server, and the screen must show its error.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("wrong")
        click("Unlock sudo")
        waitFor("wrong sudo password")
        // Only sudo-pass unlocks; locking afterwards brings back the locked message.
        rule.onNode(hasSetTextAction()).performTextInput("sudo-pass")
        click("Unlock sudo")
        waitFor("Unlocked -- expires in")
        click("Lock sudo")
        waitFor("Locked. Unlock")
    }
}
