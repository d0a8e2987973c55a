/*
 * Drives the approvals screen and the request detail through a NavHost against a StubServer with
 * the default seed, then checks both the UI and the server's stored JSON. JUnit builds a fresh
 * instance per test, so each test gets its own server, ApiClient and composition; the @Before
 * method composes both routes so a tap on a list card opens the detail and back returns. The
 * shared tab state picks agent or service approvals and can be switched by assignment. After a UI
 * wait has let a decision land, status reads the request's status from server.store while holding
 * its monitor.
 */
package dev.belvovik.mobile.ui.elevation

import android.content.Context
import android.os.Looper
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.belvovik.mobile.ElevationRequestContent
import dev.belvovik.mobile.ElevationRequestsContent
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A tall 400x1600dp screen keeps the seeded cards within the viewport, because the tests click and
 * query them without scrolling.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class ElevationRequestsContentTest {
    @get:Rule
    val rule = createComposeRule()
    private val server = StubServer(StubServer.defaultSeed()).apply { start() }
    private val api = ApiClient(server.url, "seed-token")
    /**
     * Held outside composition so a test can switch tabs by plain assignment and the screen
     * recomposes; it starts on the agent tab.
     */
    private val tab = mutableStateOf(ApprovalsTab.AGENT)
    /**
     * Assigned inside setContent, so it can be used only after the first composition; the
     * back-navigation test reads its current route.
     */
    private lateinit var nav: NavHostController

    /** The approvals screen and the request detail in a NavHost, as NavGraphBuilderBlock joins them. */
    @Before
    fun host() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        rule.setContent {
            val scope = rememberCoroutineScope()
            val drawerState = rememberDrawerState(DrawerValue.Closed)
            nav = rememberNavController()
            // These route strings must match what the list navigates to, or a tap on a card would
            // find no destination.
            NavHost(nav, startDestination = "elevation-requests") {
                composable("elevation-requests") { ElevationRequestsContent(tab, api, context, scope, drawerState, nav) }
                composable(
                    "elevation-requests/{requestId}",
                    arguments = listOf(navArgument("requestId") { type = NavType.StringType }),
                ) { ElevationRequestContent(api, context, nav) }
            }
        }
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Substring matching finds text inside a longer merged label; the wait fails if nothing
     * matches within 5 seconds.
     */
    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 5_000)

    /**
     * Collects every object in the named array and returns the status of the one with this id;
     * first() throws if the id is missing, so a wrong id fails the test.
     */
    private fun status(list: String, id: String) = synchronized(server.store) {
        server.store.getJSONArray(list).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .first { it.getString("id") == id }.getString("status")
    }

    @Test
    fun agentRequestsShowAndApproveRecordsTheDecision() {
        // Waiting for a loaded agent card makes the presence and absence checks below run against
        // fetched data, not an empty list.
        waitFor("git push origin share-links")
        rule.onNodeWithText("sudo systemctl restart harbor-thumbnailer").assertExists()
        rule.onNodeWithText("pip install chardet").assertDoesNotExist()
        // An agent request's card is clickable, so its texts merge into it.
        rule.onNode(hasText("Approve") and hasAnyAncestor(hasText("Publish the branch", substring = true))).performClick()
        // The card disappearing shows the list refreshed after the decision, and only then is the
        // store read for e2's recorded status.
        rule.waitUntilDoesNotExist(hasText("git push origin share-links"), 5_000)
        assertEquals("approved", status("elevation_requests", "e2"))
    }

    @Test
    fun aTapOpensTheDetailWhoseDenyRecordsItAndBackReturns() {
        waitFor("sudo systemctl restart harbor-thumbnailer")
        rule.onNodeWithText("sudo systemctl restart harbor-thumbnailer").performClick()
        waitFor("Approval request")
        waitFor("Apply the new cache path")
        // Deny on the detail of the systemctl request, whose id in the store is e1.
        rule.onNodeWithText("Deny").performClick()
        waitFor("Decision sent.")
        assertEquals("denied", status("elevation_requests", "e1"))
        rule.onNodeWithContentDescription("Volver").performClick()
        // Robolectric runs the main looper in paused mode, so navigation work posted there runs
        // only when idled; idling on each poll lets the pop finish before the route is compared.
        rule.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idle()
            nav.currentDestination?.route == "elevation-requests"
        }
        waitFor("Agent requests")
    }

    @Test
    fun approvingOneAlreadyDecidedOnTheServerShowsTheConflict() {
        // Switches to the service tab by tapping, whereas the history-filter test sets the tab
        // state directly.
        rule.onNodeWithText("Service approvals").performClick()
        waitFor("Deploy Harbor 1.2 to production")
        waitFor("Open a shell on the NAS")
        // Deciding x1 through the API first leaves the screen showing it as pending while the
        // server has already approved it.
        runBlocking { api.decideExternalApproval("x1", "approve") }
        // Several cards have an Approve button, so this one is scoped to the card that has the
        // deploy title as a direct child.
        val approve = hasText("Approve") and hasAnyAncestor(hasAnyChild(hasText("Deploy Harbor 1.2 to production")))
        // The click waits for the button to be enabled, since a click on a disabled node does
        // nothing.
        rule.waitUntilAtLeastOneExists(approve and isEnabled(), 5_000)
        rule.onNode(approve).performClick()
        // The server's conflict appears as this message, and the stale card then leaves the
        // pending list.
        waitFor("Already approved")
        rule.waitUntilDoesNotExist(hasText("Deploy Harbor 1.2 to production"), 5_000)
    }

    @Test
    fun theHistoryFilterDeniedShowsOnlyDeniedOnesAndAllShowsAll() {
        // Set before anything loads, so the screen opens straight on the service tab.
        tab.value = ApprovalsTab.SERVICE
        waitFor("Deploy Ledger")
        // The Denied filter must hide the Deploy Ledger and Prune old snapshots entries while
        // keeping Root shell.
        rule.onNodeWithText("Denied").performClick()
        rule.waitUntilDoesNotExist(hasText("Deploy Ledger", substring = true), 5_000)
        waitFor("Root shell")
        rule.onNodeWithText("Prune old snapshots", substring = true).assertDoesNotExist()
        // All brings every history entry back.
        rule.onNodeWithText("All").performClick()
        waitFor("Deploy Ledger")
        waitFor("Prune old snapshots")
        waitFor("Root shell")
    }
}
