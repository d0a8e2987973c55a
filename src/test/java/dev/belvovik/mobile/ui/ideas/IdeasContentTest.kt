/*
 * Checks the ideas list and the idea detail screens against a StubServer, asserting both what they
 * show and what lands in the server's JSON store. host builds a NavHost with the list, the detail,
 * and text-only screens for the project and workspace routes the detail can open. It can then
 * navigate to another start route once composition is idle. at reads the current route pattern and
 * its string arguments from the back stack, so tests can compare where navigation ended exactly,
 * and stored reads a whole collection while holding the store's monitor. Each test gets a fresh
 * server seeded with three ideas.
 */
package dev.belvovik.mobile.ui.ideas

import android.net.Uri
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.belvovik.mobile.IdeaDetailContent
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.simpleFactory
import dev.belvovik.stub.StubServer
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The ideas list (as NavGraphBuilderBlock's "ideas" destination writes it) and the idea detail. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class IdeasContentTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Started during construction, so each test instance has its own freshly seeded store.
     */
    private val server = StubServer(StubServer.defaultSeed()).apply { start() }
    private val api = ApiClient(server.url, "seed-token")
    /**
     * Assigned during composition, so it can be read only after setContent has composed once.
     */
    private lateinit var nav: NavHostController

    @After
    fun stop() = server.shutdown()

    /** The ideas routes in a NavHost opened at [start]; the detail's targets are placeholders. */
    private fun host(start: String = "ideas") {
        rule.setContent {
            nav = rememberNavController()
            val scope = rememberCoroutineScope()
            val drawerState = rememberDrawerState(DrawerValue.Closed)
            NavHost(nav, startDestination = "ideas") {
                composable("ideas") {
                    // The view model is built through simpleFactory with the test's ApiClient and
                    // scoped to the ideas back stack entry.
                    val vm = viewModel<IdeasListViewModel>(factory = simpleFactory { IdeasListViewModel(api) })
                    IdeasListScreen(
                        vm = vm,
                        openDrawer = { scope.launch { drawerState.open() } },
                        onIdeaClick = { id, name -> nav.navigate("ideas/$id/detail?name=${Uri.encode(name)}") },
                    )
                }
                composable(
                    "ideas/{ideaId}/detail?name={name}",
                    listOf(navArgument("ideaId") { type = NavType.StringType }, navArgument("name") { defaultValue = "" }),
                ) { IdeaDetailContent(api, nav) }
                // Only their text and arguments are checked; an argument without a declared type
                // is read as a string.
                composable("projects/{projectId}/detail?name={name}") { Text("project") }
                composable("workspaces/{workspaceId}?title={title}") { Text("thread") }
            }
        }
        // runOnIdle waits for the first composition, so nav is assigned before the navigation.
        if (start != "ideas") rule.runOnIdle { nav.navigate(start) }
    }

    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 5_000)

    /**
     * Top edge of the node in root coordinates; a smaller value means higher on the screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** The route and arguments the nav controller is at. */
    private fun at(): Pair<String?, Map<String, String?>> = nav.currentBackStackEntry!!.let { e ->
        e.destination.route to e.arguments!!.keySet().filterNot { it.startsWith("android-support") }.associateWith { e.arguments!!.getString(it) }
    }

    private fun stored(kind: String): List<JSONObject> = synchronized(server.store) {
        server.store.getJSONArray(kind).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    }

    @Test
    fun ideasShowNewestFirst() {
        host()
        waitFor("Voice notes")
        // Newest first means the top edges rise in the order Voice notes, Receipt scanner, Budget
        // alerts.
        assertTrue(top("Voice notes") < top("Receipt scanner") && top("Receipt scanner") < top("Budget alerts"))
    }

    @Test
    fun createRefusesAnEmptyNameThenCreatesTheIdeaAndOpensIt() {
        host()
        waitFor("Voice notes")
        rule.onNodeWithContentDescription("New idea").performClick()
        // Create with no name must keep the dialog open and add nothing, so the store still holds
        // only the three seed ideas.
        rule.onNodeWithText("Create").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("New idea").assertExists()
        assertEquals(3, stored("ideas").size)

        // In composition order, the first text field takes the name and the second the context.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Garden log")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Track what grows")
        rule.onNodeWithText("Create").performClick()
        // The Feedback thread appearing means the detail has opened; the idea was created with a
        // workspace of that title.
        waitFor("Feedback")
        val idea = stored("ideas").single { it.getString("name") == "Garden log" }
        assertEquals("ideas/{ideaId}/detail?name={name}" to mapOf("ideaId" to idea.getString("id"), "name" to "Garden log"), at())
        assertEquals("Track what grows", idea.getString("context"))
        assertTrue(stored("workspaces").any { it.optString("idea_id") == idea.getString("id") && it.getString("title") == "Feedback" })
    }

    @Test
    fun deleteAsksFirstAndRemovesTheIdea() {
        host()
        waitFor("Voice notes")
        // The first Delete idea icon belongs to the top card, Voice notes, because the list is
        // newest first; the first tap is cancelled to show that cancelling deletes nothing.
        rule.onAllNodesWithContentDescription("Delete idea")[0].performClick()
        rule.onNodeWithText("Cancel").performClick()
        rule.onAllNodesWithContentDescription("Delete idea")[0].performClick()
        rule.onNodeWithText("This removes \"Voice notes\"", substring = true).assertExists()
        assertEquals(3, stored("ideas").size)
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntilDoesNotExist(hasText("Voice notes"), 5_000)
        // Only i3 is removed, and the remaining ids keep their store order.
        assertEquals(listOf("i1", "i2"), stored("ideas").map { it.getString("id") })
    }

    @Test
    fun editingTheNotesSavesThem() {
        // Opens i3's detail directly, with the name passed in the query as the list would pass it.
        host("ideas/i3/detail?name=Voice notes")
        waitFor("Promote…")
        rule.onNodeWithContentDescription("Edit idea").performClick()
        // Index 1 is the context field; index 0 holds the name.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Dictate on the go")
        rule.onNodeWithText("Save").performClick()
        // The dialog has closed once its Edit idea title text is gone.
        rule.waitUntilDoesNotExist(hasText("Edit idea"), 5_000)
        rule.onNodeWithText("Dictate on the go").assertExists()
        assertEquals("Dictate on the go", stored("ideas").single { it.getString("id") == "i3" }.getString("context"))
    }

    /** Opens the promote dialog of the idea on screen. */
    private fun openPromote() {
        waitFor("Promote…")
        // performScrollTo brings the button into view before the click, as the detail content can
        // extend past the screen.
        rule.onNodeWithText("Promote…").performScrollTo().performClick()
    }

    @Test
    fun promotingToAProjectCreatesItAndOpensIt() {
        host("ideas/i3/detail?name=Voice notes")
        openPromote()
        // Requiring a click action picks the dialog's Promote button rather than plain text with
        // the same label.
        rule.onNode(hasText("Promote") and hasClickAction()).performClick()
        waitFor("Open project")
        rule.onNodeWithText("Open project").performClick()
        waitFor("project")
        // The new project takes the idea's name, and the idea records the project's id as
        // promoted_project_id.
        val project = stored("projects").single { it.getString("name") == "Voice notes" }
        assertEquals("projects/{projectId}/detail?name={name}" to mapOf("projectId" to project.getString("id"), "name" to "Voice notes"), at())
        assertEquals(project.getString("id"), stored("ideas").single { it.getString("id") == "i3" }.getString("promoted_project_id"))
    }

    @Test
    fun promotingToAWorkItemWithLaunchOpensTheNewWorkspacesThread() {
        // Budget alerts is already promoted to Ledger, so the dialog starts on a work item there.
        host("ideas/i2/detail?name=Budget alerts")
        openPromote()
        waitFor("Ledger")
        rule.onNodeWithText("Launch a workspace on it now").performScrollTo().performClick()
        rule.onNode(hasText("Promote") and hasClickAction()).performClick()
        waitFor("Open workspace")
        rule.onNodeWithText("Open workspace").performClick()
        waitFor("thread")
        // The new workspace must belong to p2, the project this idea was already promoted to, and
        // carry the idea's name as its title.
        val workspace = stored("workspaces").single { it.optString("project_id") == "p2" && it.getString("title") == "Budget alerts" }
        assertEquals("workspaces/{workspaceId}?title={title}" to mapOf("workspaceId" to workspace.getString("id"), "title" to "Budget alerts"), at())
        // The workspace's work_item_id must point at a stored work item, so promoting also created
        // that item.
        assertTrue(stored("work_items").any { it.getString("id") == workspace.getString("work_item_id") })
    }

    @Test
    fun deletingTheIdeaGoesBack() {
        host("ideas/i1/detail?name=Receipt scanner")
        // The dossier is rendered as a message.
        rule.waitUntilAtLeastOneExists(hasText("Testers want a CSV export.", substring = true), 5_000)
        rule.onNodeWithContentDescription("Delete idea").performClick()
        rule.onNodeWithText("Delete").performClick()
        // Voice notes appearing means the list is showing again; the route check confirms the
        // detail was popped.
        waitFor("Voice notes")
        assertEquals("ideas", nav.currentBackStackEntry!!.destination.route)
        assertTrue(stored("ideas").none { it.getString("id") == "i1" })
    }
}
