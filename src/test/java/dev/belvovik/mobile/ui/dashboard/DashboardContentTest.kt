/*
 * Tests DashboardContent against a StubServer. show starts the server on the seed, which a test
 * may edit first, and hosts the dashboard in a NavHost whose other routes are text placeholders,
 * so a tap's effect is read from the current back-stack route. open scrolls to a row or tile, taps
 * it and waits for its route, and back pops to the dashboard. The tests cover row order,
 * navigation arguments, tile values, retry after an error, and the empty state.
 */
package dev.belvovik.mobile.ui.dashboard

import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.belvovik.mobile.DashboardContent
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.stub.StubServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class DashboardContentTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * A fresh JSON seed per test; edits made before show change what the server serves.
     */
    private val seed = StubServer.defaultSeed()
    private lateinit var server: StubServer
    private lateinit var nav: NavHostController

    /** Starts the stand-in on [seed] and hosts the dashboard with placeholders for where it leads. */
    private fun show() {
        server = StubServer(seed).apply { start() }
        val apiClient = ApiClient(server.url, "seed-token")
        rule.setContent {
            val scope = rememberCoroutineScope()
            val drawerState = rememberDrawerState(DrawerValue.Closed)
            nav = rememberNavController()
            NavHost(nav, startDestination = "dashboard") {
                composable("dashboard") { DashboardContent(apiClient, scope, drawerState, nav) }
                // Each placeholder shows its route text, and the routes match the dashboard's,
                // patterns included.
                listOf("workspaces/{workspaceId}?title={title}", "elevation-requests", "projects", "workspaces", "app-gallery", "provider-usage")
                    .forEach { route -> composable(route) { Text(route) } }
            }
        }
    }

    @After
    fun stop() = server.shutdown()

    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 5_000)

    /** Scrolls to the clickable row or tile matching [matcher], taps it and waits for [route]. */
    private fun open(matcher: SemanticsMatcher, route: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
        rule.onNode(matcher and hasClickAction()).performClick()
        // The route compared is the pattern, not the filled-in path.
        rule.waitUntil(5_000) { nav.currentBackStackEntry?.destination?.route == route }
    }

    private fun back() = rule.runOnIdle { nav.popBackStack() }

    @Test
    fun showsTheSeedsRowsAndTotalsAndOpensTheirScreens() {
        show()
        waitFor("Fix thumbnail cache")
        // Waiting requests first, the one expiring soonest on top, then the running job.
        val tops = listOf("git push origin share-links", "sudo systemctl restart harbor-thumbnailer", "Fix thumbnail cache")
            .map { rule.onNodeWithText(it).getBoundsInRoot().top }
        // Tops that are already sorted mean the rows appear on screen in that order.
        assertEquals(tops.sorted(), tops)
        open(hasText("Fix thumbnail cache"), "workspaces/{workspaceId}?title={title}")
        val args = nav.currentBackStackEntry!!.arguments!!
        // The workspace row passes its id and title as navigation arguments.
        assertEquals("w1" to "Fix thumbnail cache", args.getString("workspaceId") to args.getString("title"))
        back()
        open(hasText("git push origin share-links"), "elevation-requests")
        back()
        // Each tile is found by its label and value together and must open the given route.
        listOf(
            Triple("Projects", "4", "projects"),
            Triple("Active jobs", "1", "workspaces"),
            Triple("Waiting on you", "2", "elevation-requests"),
            Triple("Open tasks", "5", "projects"),
            Triple("Local apps", "2", "app-gallery"),
            Triple("Tokens (30d)", "2.3M", "provider-usage"),
            Triple("Cost (30d)", "$51.27", "provider-usage"),
        ).forEach { (label, value, route) ->
            open(hasText(label) and hasText(value), route)
            back()
        }
    }

    @Test
    fun aServerErrorShowsTheErrorAndRetryReloads() {
        // Without the seeded token every call answers 401.
        val tokens = seed.getJSONArray("tokens")
        seed.put("tokens", JSONArray())
        show()
        waitFor("not authenticated")
        // The tokens are restored under the store's monitor once the error shows; Retry must then
        // load the seed's rows.
        synchronized(server.store) { server.store.put("tokens", tokens) }
        rule.onNodeWithText("Retry").performClick()
        waitFor("Fix thumbnail cache")
    }

    @Test
    fun anEmptySeedShowsNothingToShowYet() {
        // Emptying these lists leaves the dashboard nothing to list.
        listOf("projects", "jobs", "elevation_requests", "work_items", "mobile_apps").forEach { seed.put(it, JSONArray()) }
        show()
        rule.waitUntil(5_000) {
            // performScrollToNode throws while no node matches, so it is retried until the empty
            // text exists, for up to 5 seconds.
            runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Nothing to show yet.")) }.isSuccess
        }
    }
}
