/*
 * Tests ProjectWorkItemsContent for project p1 against the StubServer: listing and filtering,
 * grouping, drafting with AI or entering by hand, discarding, editing, deleting and launching.
 * show composes a NavHost with an empty home, the work-items route and an empty thread route, then
 * open pushes p1 and waits for its five seeded items. JUnit's new instance per test renews server,
 * api and prefs, yet prefs writes to the application context, which a second open in the same test
 * reuses. stored reads rows from server.store under its lock, by default only p1's, and titles
 * lists their titles in store order.
 */
package dev.belvovik.mobile.ui.workitems

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.belvovik.mobile.ProjectWorkItemsContent
import dev.belvovik.mobile.data.ViewPreferencesStore
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The work-items destination against the stand-in server (project p1 "Harbor" of its seed). Only
 * the tests without dialogs take a taller screen: a screen-size qualifier makes a text field in a
 * dialog never idle under Robolectric (robolectric/robolectric#8460).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class ProjectWorkItemsContentTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * A new server and seed for each test instance, shut down by stop.
     */
    private val server = StubServer(StubServer.defaultSeed()).apply { start() }
    private val api = ApiClient(server.url, "seed-token")
    /**
     * Shared with every view model this test creates, so a second open sees what the first one
     * saved.
     */
    private val prefs = ViewPreferencesStore(ApplicationProvider.getApplicationContext())
    private lateinit var nav: NavHostController

    @After
    fun stop() = server.shutdown()

    /**
     * The default keeps p1's rows; optString gives an empty string instead of throwing when a row
     * has no project_id.
     */
    private fun stored(key: String, filter: (JSONObject) -> Boolean = { it.optString("project_id") == "p1" }) =
        synchronized(server.store) {
            server.store.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.filter(filter)
        }

    /**
     * Store order, so drop(5) leaves only the items a test created after the five seeded ones.
     */
    private fun titles() = stored("work_items").map { it.getString("title") }

    /**
     * Pushing the route again after a pop gives a new back stack entry, and with it a new view
     * model.
     */
    private fun open() = rule.runOnIdle { nav.navigate("projects/p1/work-items?name=Harbor") }

    private fun show() {
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "home") {
                composable("home") {}
                composable(
                    "projects/{projectId}/work-items?name={name}",
                    listOf(navArgument("projectId") { type = NavType.StringType }, optional("name")),
                ) { ProjectWorkItemsContent(api, prefs, nav) }
                // An empty thread route so that Launch has a destination to reach.
                composable("workspaces/{workspaceId}?title={title}", listOf(optional("title"))) {}
            }
        }
        open()
        // Five is the number of items p1 has in the seed.
        waitFor("5 items")
    }

    private fun optional(name: String) = navArgument(name) { type = NavType.StringType; defaultValue = "" }

    /**
     * Whole-text match with a ten-second timeout.
     */
    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 10_000)

    private fun waitUntil(check: () -> Boolean) = rule.waitUntil(10_000, check)

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * A text field whose label or content matches label exactly.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * Clicks the action whose row sibling shows title, so the same button is not matched in other
     * rows.
     */
    private fun rowAction(action: String, title: String) =
        rule.onNode(hasContentDescription(action) and hasAnySibling(hasText(title))).performClick()

    @Test
    @Config(qualifiers = "h1000dp")
    fun listsTheItemsAndKeepsTheStatusFilterForANewViewModel() {
        show()
        titles().forEach { rule.onNodeWithText(it).assertExists() }
        // Choosing the Done status filters the list down to one of the five items.
        rule.onNodeWithContentDescription("Filter").performClick()
        click("Done")
        waitFor("1 of 5 items")
        rule.onNodeWithText("Dark mode").assertExists()
        rule.onNodeWithText("Album share links").assertDoesNotExist()
        // Pop and reopen: the new view model must restore the filter from prefs.
        rule.runOnIdle { nav.popBackStack() }
        open()
        waitFor("1 of 5 items")
        rule.onNodeWithText("Album share links").assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun groupsByMilestoneWithANoMilestoneGroup() {
        show()
        // Milestone groups appear, including a group for items without a milestone.
        rule.onNodeWithContentDescription("Group by milestone").performClick()
        listOf("v1.2 Sharing", "v1.1 Polish", "No milestone").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNode(hasText("Face grouping")).assertExists()
    }

    @Test
    fun draftedItemIsSavedThenTheNextCreateStartsEmptyAndNeedsATitle() {
        show()
        rule.onNodeWithContentDescription("New work item").performClick()
        // A two-line brief; the draft is expected to take its first line as the title.
        field("Brief").performTextInput("Export albums as zip\nwith the originals")
        click("Draft with AI")
        // Drafting stores an item on the server before the form opens.
        waitUntil { "Export albums as zip" in titles() }
        // Waits until exactly one Title field exists before replacing its text.
        rule.waitUntilExactlyOneExists(hasSetTextAction() and hasText("Title"), 10_000)
        field("Title").performTextReplacement("Export albums")
        click("Save")
        waitFor("6 items")
        // The draft itself was saved: no second item.
        assertEquals(listOf("Export albums"), titles().drop(5))

        rule.onNodeWithContentDescription("New work item").performClick()
        // A manual form starts empty, so saving it without a title must be refused.
        click("Enter manually")
        click("Save")
        waitFor("Enter a title.")
        field("Title").performTextInput("Slideshow")
        click("Save")
        waitFor("7 items")
        assertEquals(listOf("Export albums", "Slideshow"), titles().drop(5))
    }

    @Test
    fun discardingADraftDeletesItOnTheServer() {
        show()
        rule.onNodeWithContentDescription("New work item").performClick()
        field("Brief").performTextInput("Throwaway")
        click("Draft with AI")
        waitFor("Discard")
        // The draft was already stored as a sixth item.
        assertEquals(6, titles().size)
        click("Discard")
        // Discarding deletes the stored draft and closes the form.
        waitUntil { titles().size == 5 }
        rule.waitUntilDoesNotExist(hasText("New work item"), 10_000)
    }

    @Test
    fun editAndDeleteReachTheServer() {
        show()
        rowAction("Edit", "Dark mode")
        field("Title").performTextReplacement("Dark theme")
        click("Save")
        waitFor("Dark theme")
        // wi3 is the Dark mode item, and its title changed in the store.
        assertEquals("Dark theme", stored("work_items") { it.getString("id") == "wi3" }.single().getString("title"))

        rowAction("Delete", "Face grouping")
        click("Delete")
        waitFor("4 items")
        // wi5, Face grouping, is gone from the store.
        assertEquals(emptyList<JSONObject>(), stored("work_items") { it.getString("id") == "wi5" })
    }

    @Test
    fun launchCreatesTheWorkspaceSendsTheFirstJobAndOpensIt() {
        show()
        // Launching Album share links must create a workspace tied to wi2.
        rowAction("Launch", "Album share links")
        // The work-items screen leaves once the workspace's route is on top.
        rule.waitUntilDoesNotExist(hasText("5 items"), 10_000)
        assertEquals("workspaces/{workspaceId}?title={title}", nav.currentBackStackEntry?.destination?.route)
        // single requires exactly one workspace for wi2.
        val workspace = stored("workspaces") { it.optString("work_item_id") == "wi2" }.single()
        val args = nav.currentBackStackEntry!!.arguments!!
        assertEquals(workspace.getString("id"), args.getString("workspaceId"))
        assertEquals("Album share links", args.getString("title"))
        val jobs = stored("jobs") { it.optString("workspace_id") == workspace.getString("id") }
        // The new workspace has exactly one job, whose prompt is Get started.
        assertEquals(listOf("Get started."), jobs.map { it.getString("prompt") })
    }
}
