/*
 * Drives the projects screens end to end in a Robolectric Compose host against a StubServer built
 * from its default seed. host composes a NavHost with the real list, detail, notes, workspaces and
 * new-workspace screens, plain Text routes for work items and the thread, and an
 * ActivityResultRegistry that answers every picker launch with the given Uri. Each test taps
 * through the UI, then reads where navigation landed through at, or reads server.store under its
 * lock to check what the server recorded.
 */
package dev.belvovik.mobile.ui.projects

import android.content.Context
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.belvovik.mobile.NewWorkspaceContent
import dev.belvovik.mobile.ProjectDetailContent
import dev.belvovik.mobile.ProjectNotesContent
import dev.belvovik.mobile.ProjectWorkspacesContent
import dev.belvovik.mobile.ProjectsContent
import dev.belvovik.mobile.data.ViewPreferencesStore
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.common.SortDirection
import dev.belvovik.stub.StubServer
import java.io.ByteArrayInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Projects list, detail, project workspaces, new workspace and notes, through their glues. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class ProjectsContentTest {
    /**
     * The rule hosts one composition per test, and setContent may be called only once, so each
     * test calls host exactly once.
     */
    @get:Rule
    val rule = createComposeRule()
    /**
     * JUnit makes a new instance for each test method, so every test gets its own started server
     * and seed; stop shuts it down afterwards.
     */
    private val server = StubServer(StubServer.defaultSeed()).apply { start() }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Assigned inside the composition by host, so it may be read only after setContent has run.
     */
    private lateinit var nav: NavHostController

    @After
    fun stop() = server.shutdown()

    /** The destination the nav controller shows: its route pattern and its arguments. */
    private fun at(): Pair<String?, Map<String, String?>> = nav.currentBackStackEntry!!.let { e ->
        // Leaves out the nav library's own entries (the deep-link intent).
        e.destination.route to e.arguments!!.keySet().filterNot { it.startsWith("android-support") }.associateWith { e.arguments!!.getString(it) }
    }

    /**
     * Every project route gets a string projectId and an optional name with a default, so a
     * navigate without the ?name= part still matches.
     */
    private fun NavGraphBuilder.page(route: String, content: @Composable () -> Unit) = composable(
        route,
        listOf(navArgument("projectId") { type = NavType.StringType }, navArgument("name") { defaultValue = "" }),
    ) { content() }

    /** The projects routes in a NavHost, opened at [start]; a picker that hands back [picked]. */
    private fun host(start: String = "projects", token: String = "seed-token", picked: Uri? = null) {
        // The token is a parameter so that notesShowRetryOnAServerError can pass one the server
        // refuses.
        val api = ApiClient(server.url, token)
        // Instead of starting an activity, every launch dispatches a result at once. The result is
        // a list of Uris holding picked, or an empty list when picked is null.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(code, listOfNotNull(picked))
            }
        }
        rule.setContent {
            // Captured from the composition so test code outside it can navigate and inspect the
            // back stack.
            nav = rememberNavController()
            val scope = rememberCoroutineScope()
            val drawer = rememberDrawerState(DrawerValue.Closed)
            // Providing this owner makes launchers created inside these screens use the fake
            // registry instead of an activity's.
            CompositionLocalProvider(
                LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                    override val activityResultRegistry = registry
                },
            ) {
                // The graph always starts at projects. Other start routes are pushed on top of it,
                // so popping back from them lands on the list.
                NavHost(nav, startDestination = "projects") {
                    // The store uses the application context, the same one listProjects reads back
                    // to check that the sort was saved.
                    composable("projects") { ProjectsContent(api, ViewPreferencesStore(context), scope, drawer, nav) }
                    page("projects/{projectId}/detail?name={name}") { ProjectDetailContent(api, nav) }
                    // Work items and the thread are plain Text: tests only check that navigation
                    // reached these routes and with which arguments.
                    page("projects/{projectId}/work-items?name={name}") { Text("work items") }
                    page("projects/{projectId}/notes?name={name}") { ProjectNotesContent(api, nav) }
                    page("projects/{projectId}/workspaces?name={name}") { ProjectWorkspacesContent(api, nav) }
                    page("projects/{projectId}/new-workspace?name={name}") { NewWorkspaceContent(api, context, nav) }
                    composable("workspaces/{workspaceId}?title={title}") { Text("thread") }
                }
            }
        }
        // runOnIdle waits for the first composition so the NavHost has its graph before navigate.
        // start must be a concrete route, for example projects/p1/new-workspace?name=Harbor.
        if (start != "projects") rule.runOnIdle { nav.navigate(start) }
    }

    /**
     * Top edge in root coordinates. Tests compare two of these to check row order, and the smaller
     * value is the higher row.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun listSearchesAndSortsAndTheSortIsRemembered() {
        host()
        // Waits for the first load from the server; the seed is expected to show four projects.
        rule.waitUntilAtLeastOneExists(hasText("Pocket apps"), 5_000)
        listOf("Harbor", "Ledger", "Server").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("4 projects").assertExists()

        // Typing into the only text field filters the list: budget must keep Ledger and drop
        // Harbor.
        rule.onNode(hasSetTextAction()).performTextInput("budget")
        rule.waitUntilDoesNotExist(hasText("Harbor"), 5_000)
        rule.onNodeWithText("Ledger").assertExists()
        rule.onNodeWithContentDescription("Limpiar búsqueda").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Harbor"), 5_000)

        // Name sorts ascending first; picking it again flips it.
        rule.onNodeWithContentDescription("Ordenar").performClick()
        rule.onNodeWithText("Name").performClick()
        rule.waitForIdle()
        // Ascending by name, from top to bottom: Harbor, Ledger, Pocket apps, Server.
        assertTrue(top("Harbor") < top("Ledger") && top("Ledger") < top("Pocket apps") && top("Pocket apps") < top("Server"))
        rule.onNodeWithContentDescription("Ordenar").performClick()
        // The caption reads "Name ↑" too; the menu item is the one that clicks.
        rule.onNode(hasText("Name ↑") and hasClickAction()).performClick()
        rule.waitForIdle()
        assertTrue(top("Server") < top("Pocket apps") && top("Ledger") < top("Harbor"))
        // A new store instance reads back what the list persisted, so the descending choice
        // outlives this composition.
        val saved = ViewPreferencesStore(context).loadProjects()
        assertEquals(ProjectSortField.NAME to SortDirection.DESCENDING, saved.sortField to saved.sortDirection)
    }

    @Test
    fun aCardOpensTheDetailWhoseLinksReachItsPages() {
        host()
        rule.waitUntilAtLeastOneExists(hasText("Harbor"), 5_000)
        // The card navigates with the project's id and name in the route; Harbor is p1 in the
        // seed.
        rule.onNodeWithText("Harbor").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Kotlin server, web UI, thumbnails on disk"), 5_000)
        assertEquals("projects/{projectId}/detail?name={name}" to mapOf("projectId" to "p1", "name" to "Harbor"), at())

        rule.onNodeWithText("Work items").performClick()
        rule.waitForIdle()
        assertEquals("projects/{projectId}/work-items?name={name}" to mapOf("projectId" to "p1", "name" to "Harbor"), at())
        // Popping returns to the detail so that its other links can be tried from there.
        rule.runOnIdle { nav.popBackStack() }

        rule.onNodeWithText("Notes").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Deploy checklist"), 5_000)
        rule.onNodeWithText("Storage layout").assertExists()
        // Notes are filtered to this project, so Bank formats must not appear.
        rule.onNodeWithText("Bank formats").assertDoesNotExist()
        // Volver returns to the detail before the next link is tried.
        rule.onNodeWithContentDescription("Volver").performClick()

        rule.onNodeWithText("Workspaces").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Fix thumbnail cache"), 5_000)
        // w1 has a running job; w2 has none.
        rule.onNode(hasText("Fix thumbnail cache") and hasText("Running")).assertExists()
        rule.onNode(hasText("Album share links") and hasText("Running")).assertDoesNotExist()
        rule.onNodeWithText("Album share links").performClick()
        rule.waitForIdle()
        // A workspace row opens the thread route with its id and title as arguments.
        assertEquals("workspaces/{workspaceId}?title={title}" to mapOf("workspaceId" to "w2", "title" to "Album share links"), at())
    }

    @Test
    fun newWorkspaceUploadsTheFileLaunchesAndOpensTheThread() {
        val file = Uri.parse("content://picker/notes.txt")
        // Robolectric's ContentResolver shadow serves these bytes for the Uri, so the upload has
        // content to read.
        shadowOf(context.contentResolver).registerInputStream(file, ByteArrayInputStream("hello".toByteArray()))
        // Starts directly on p1's new-workspace page, with the picker set to hand back file.
        host("projects/p1/new-workspace?name=Harbor", picked = file)
        rule.onNode(hasSetTextAction()).performTextInput("Tidy the cache")
        rule.onNodeWithContentDescription("Add attachment").performClick()
        rule.waitUntilAtLeastOneExists(hasText("notes.txt"), 5_000)
        // Waits until Launch is enabled before clicking it.
        rule.waitUntilAtLeastOneExists(hasText("Launch") and isEnabled(), 5_000)
        rule.onNodeWithText("Launch").performClick()
        rule.waitUntilAtLeastOneExists(hasText("thread"), 5_000)

        // The thread's arguments identify the workspace the launch created.
        val (route, args) = at()
        assertEquals("workspaces/{workspaceId}?title={title}", route)
        synchronized(server.store) {
            val workspaces = server.store.getJSONArray("workspaces")
            // single fails unless exactly one stored workspace has the id from the route.
            val created = (0 until workspaces.length()).map { workspaces.getJSONObject(it) }.single { it.getString("id") == args["workspaceId"] }
            assertEquals("p1" to "Tidy the cache", created.getString("project_id") to args["title"])
            val jobs = server.store.getJSONArray("jobs")
            // Exactly one job belongs to the new workspace, and its prompt is checked for the
            // typed text and a markdown link to the upload.
            val prompt = (0 until jobs.length()).map { jobs.getJSONObject(it) }.single { it.getString("workspace_id") == created.getString("id") }.getString("prompt")
            // Index 0 assumes the picked file is the only upload in the store.
            val upload = server.store.getJSONArray("uploads").getJSONObject(0).getString("id")
            assertTrue(prompt, prompt.startsWith("Tidy the cache") && "[notes.txt](${server.url}/api/uploads/$upload/download)" in prompt)
        }
        // Back leaves the thread for where "New workspace" was chosen, and the launch does not reopen it.
        rule.runOnIdle { nav.popBackStack() }
        rule.waitForIdle()
        // One pop lands on the list, so the new-workspace page was taken off the back stack when
        // the thread opened.
        assertEquals("projects", nav.currentDestination?.route)
        rule.onNodeWithText("thread").assertDoesNotExist()
    }

    @Test
    fun aLaunchWithAnEmptyPromptIsRefused() {
        host("projects/p1/new-workspace?name=Harbor")
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        // Whitespace alone counts as an empty prompt, so Launch stays disabled.
        rule.onNodeWithText("Launch").assertIsNotEnabled()
    }

    @Test
    fun notesShowRetryOnAServerError() {
        // With an unknown token the notes request fails, and the screen shows the server's error
        // text next to a Retry button.
        host("projects/p1/notes?name=Harbor", token = "not-a-token")
        rule.waitUntilAtLeastOneExists(hasText("Retry"), 5_000)
        rule.onNodeWithText("not authenticated").assertExists()
    }
}
