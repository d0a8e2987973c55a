/*
 * Tests the workspaces list composable against a stub server loaded with the default seed, reached
 * through an ApiClient given a seeded token. Each test first calls host(), which sets the content
 * to a NavHost whose start route shows the list and whose thread route shows only the text
 * "thread". host() also stores the controller in nav, so tests can read the back stack or
 * navigate. The list loads over HTTP, so every test waits for a seeded title before it asserts.
 */
package dev.belvovik.mobile.ui.workspaces

import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.belvovik.mobile.WorkspacesContent
import dev.belvovik.mobile.data.ViewPreferencesStore
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class WorkspacesContentTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Started at construction, and JUnit builds a new instance for each test, so every test gets
     * its own server on a free port and a fresh seed read from disk; stop() shuts it down after
     * the test.
     */
    private val server = StubServer(StubServer.defaultSeed()).apply { start() }
    /**
     * The stub answers 401 to /api/ calls outside sign-in unless they carry a token held in its
     * store's tokens, so this has to be a token that the seed holds.
     */
    private val api = ApiClient(server.url, "seed-token")
    /**
     * Assigned inside setContent by host(), so it may be read only after host() has run and
     * composed.
     */
    private lateinit var nav: NavHostController

    @After
    fun stop() = server.shutdown()

    /** The workspaces list in a NavHost, with the thread route as a placeholder. */
    private fun host() {
        val prefs = ViewPreferencesStore(ApplicationProvider.getApplicationContext())
        rule.setContent {
            val scope = rememberCoroutineScope()
            val drawerState = rememberDrawerState(DrawerValue.Closed)
            nav = rememberNavController()
            NavHost(nav, startDestination = "workspaces") {
                composable("workspaces") { WorkspacesContent(api, prefs, nav, scope, drawerState) }
                composable("workspaces/{workspaceId}?title={title}") { Text("thread") }
            }
        }
    }

    /**
     * Waits up to 5 s for any node with this text, because the rows appear only after the stub has
     * answered.
     */
    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 5_000)

    @Test
    fun showsTheSeedsWorkspacesWithTheRunningMarkAndATapOpensTheThread() {
        host()
        waitFor("Fix thumbnail cache")
        listOf("Album share links", "Import bank CSV", "Feedback").forEach { rule.onNodeWithText(it).assertExists() }
        // w1 has the running job; w2 only waits on an approval.
        rule.onNode(hasText("Fix thumbnail cache") and hasText("Running") and hasText("Waiting")).assertExists()
        // Only w1 has a live job, so w2 may show Waiting but must not show Running.
        rule.onNode(hasText("Album share links") and hasText("Running")).assertDoesNotExist()
        rule.onNode(hasText("Album share links") and hasText("Waiting")).assertExists()

        rule.onNodeWithText("Import bank CSV").performClick()
        waitFor("thread")
        // Both arguments are parsed from the route pattern: workspaceId from the path and title
        // from the query.
        val args = nav.currentBackStackEntry!!.arguments!!
        assertEquals("w3" to "Import bank CSV", args.getString("workspaceId") to args.getString("title"))
    }

    @Test
    fun theClosedFilterShowsOnlyClosedOnesAndOutlivesItsViewModel() {
        host()
        waitFor("Fix thumbnail cache")
        // The filter button is found by its content description, and "Closed" is an entry of the
        // menu it opens.
        rule.onNodeWithContentDescription("Filter").performClick()
        rule.onNodeWithText("Closed").performClick()
        // The open workspace leaving the list shows that the filter has been applied.
        rule.waitUntilDoesNotExist(hasText("Fix thumbnail cache"), 5_000)
        rule.onNodeWithText("Import bank CSV").assertExists()

        // A new entry of the same route gets a new view model, which reads the saved filter.
        rule.runOnIdle { nav.navigate("workspaces") }
        // Lets the navigation settle and the new entry compose before waiting for its list.
        rule.waitForIdle()
        waitFor("Import bank CSV")
        listOf("Fix thumbnail cache", "Album share links", "Feedback").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
        rule.onNodeWithContentDescription("Filter").performClick()
        // The check mark shows that the new entry starts with the saved filter selected.
        rule.onNodeWithText("✓ Closed").assertExists()
    }

    @Test
    fun aFailingDashboardLeavesTheListWithoutMarks() {
        // The dashboard counts the apps from this list; /api/workspaces never reads it.
        synchronized(server.store) { server.store.put("mobile_apps", JSONObject.NULL) }
        // Proves up front that the dashboard call now fails, so the last check covers a failed
        // dashboard rather than one with no running jobs.
        assertTrue(runBlocking { runCatching { api.dashboard() } }.isFailure)
        host()
        waitFor("Fix thumbnail cache")
        // substring = true catches the mark inside any longer text, so no node may show it at all.
        rule.onNodeWithText("Running", substring = true).assertDoesNotExist()
    }
}
