/*
 * Exercises WorkspaceDetailContent, the workspace thread, against the StubServer's seeded
 * workspaces w1 and w3. host composes a NavHost with an empty start route, the thread and a plain
 * project route, installs an ActivityResultRegistry that answers every picker launch with picked,
 * then navigates to the workspace. Tests wait for seeded text, act through the UI, and confirm the
 * result on screen or in server.store. waitForStore polls the store under its lock while draining
 * the main looper, and textMatching and the unlabeled matcher find nodes that hasText cannot
 * express.
 */
package dev.belvovik.mobile.ui.thread

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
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
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.belvovik.mobile.WorkspaceDetailContent
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.stub.StubServer
import java.io.ByteArrayInputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The workspace thread through its glue, against the stand-in server's seeded workspaces. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class WorkspaceDetailContentTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * A new server and seed for each test instance, shut down by stop.
     */
    private val server = StubServer(StubServer.defaultSeed()).apply { start() }
    /**
     * The Application is both what the thread screen takes and what the ContentResolver shadow is
     * registered on.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var nav: NavHostController

    @After
    fun stop() = server.shutdown()

    /** The thread of [workspace] in a NavHost with a placeholder project route; a picker that hands back [picked]. */
    private fun host(workspace: String, picked: Uri? = null) {
        val api = ApiClient(server.url, "seed-token")
        // Every launch dispatches a list holding picked at once, or an empty list when picked is
        // null.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(code, listOfNotNull(picked))
            }
        }
        rule.setContent {
            nav = rememberNavController()
            // Routes launchers created inside the thread to the fake registry.
            CompositionLocalProvider(
                LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                    override val activityResultRegistry = registry
                },
            ) {
                // An empty start route lies beneath the thread, so the thread can be pushed after
                // composition and popped afterwards.
                NavHost(nav, startDestination = "start") {
                    composable("start") {}
                    // workspaceId is a declared string and title has a default, so host's navigate
                    // without ?title= still matches.
                    composable(
                        "workspaces/{workspaceId}?title={title}",
                        listOf(navArgument("workspaceId") { type = NavType.StringType }, navArgument("title") { defaultValue = "" }),
                    ) { WorkspaceDetailContent(api, context, nav) }
                    // The route the info sheet's Open project leads to;
                    // theTitlesInfoOpensTheProject reads its arguments.
                    composable("projects/{projectId}/detail?name={name}") { Text("project") }
                }
            }
        }
        // runOnIdle waits until the graph is set before pushing the thread.
        rule.runOnIdle { nav.navigate("workspaces/$workspace") }
    }

    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 5_000)

    /**
     * Idles the main looper on every poll, so work posted to it runs before the store is read
     * under the lock the tests share.
     */
    private fun waitForStore(condition: () -> Boolean) =
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); synchronized(server.store) { condition() } }

    /**
     * Callers hold the store's lock. single throws if the id is missing or appears twice.
     */
    private fun stored(key: String, id: String): JSONObject = server.store.getJSONArray(key).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.single { it.getString("id") == id }
    }

    /**
     * Matches a node when any of its texts contains a match of re, a partial pattern that hasText
     * cannot take.
     */
    private fun textMatching(re: Regex) = SemanticsMatcher("text ~ $re") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { re.containsMatchIn(it.text) }
    }

    @Test
    fun historyShowsDaysBubblesActivityAndRendersMarkdown() {
        // w3 holds the finished and the failed turns this test checks.
        host("w3")
        waitFor("Write an importer for the bank's CSV export.")
        rule.onNodeWithText("Stopped after repeated test failures.").assertExists()
        // The turns lie 24 hours apart: each opens under its own divider ("Yesterday · 3:04 PM").
        assertTrue(rule.onAllNodes(textMatching(Regex(" · .*\\d:\\d\\d"))).fetchSemanticsNodes().size >= 2)

        // The agent's message: heading, list, fenced code and a link, without their markdown.
        rule.onNodeWithText("Importer ready").assertExists()
        // Substring match, since the list item may share its node with other text.
        rule.onNodeWithText("- amounts with a decimal comma", substring = true).assertExists()
        rule.onNodeWithText("val rows = CsvImporter(file).read()").assertExists()
        // No node may still show fence or heading markers.
        rule.onAllNodes(hasText("```", substring = true) or hasText("##", substring = true)).assertCountEquals(0)
        // The link keeps its target for the tap (hit-testing needs real text layout, which the host lacks).
        val link = rule.onNodeWithText("See the format notes.").fetchSemanticsNode().config[SemanticsProperties.Text].single()
        // The whole text is searched for annotations tagged URL, and there must be exactly one,
        // holding the link's target.
        assertEquals("https://example.com/bank-csv", link.getStringAnnotations("URL", 0, link.length).single().item)

        // The failed turn's tool calls fold into one group that expands.
        rule.onNodeWithText("Activity · 2 steps · 1 failed").performClick()
        rule.onNodeWithText("2 tests failed").assertExists()
        rule.onNodeWithText("Ran a terminal command").assertExists()
        rule.onNodeWithText("Failed").assertExists()
    }

    @Test
    fun sendingAPromptWithAFileUploadsItAndTheReplyArrivesOverTheSocket() {
        val file = Uri.parse("content://picker/notes.txt")
        // The shadow serves these bytes for the Uri, so the upload has content.
        shadowOf(context.contentResolver).registerInputStream(file, ByteArrayInputStream("hello".toByteArray()))
        host("w3", picked = file)
        waitFor("Write an importer")
        // The fake registry answers the picker at once with file.
        rule.onNodeWithContentDescription("Add attachment").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Check this")
        // Waits until Send is enabled before clicking it.
        rule.waitUntilAtLeastOneExists(hasText("Send") and isEnabled(), 5_000)
        rule.onNodeWithText("Send").performClick()
        // This reply text comes from the server and arrives over the socket.
        waitFor("Received: Check this")

        synchronized(server.store) {
            val upload = server.store.getJSONArray("uploads").getJSONObject(0)
            // The upload is tied to w3's project, which theTitlesInfoOpensTheProject shows to be
            // p2.
            assertEquals("p2", upload.getString("project_id"))
            val jobs = server.store.getJSONArray("jobs")
            // The last job in the store is taken as the one just sent.
            val prompt = jobs.getJSONObject(jobs.length() - 1).getString("prompt")
            assertTrue(prompt, "[notes.txt](${server.url}/api/uploads/${upload.getString("id")}/download)" in prompt)
        }
        // The sent file shows as a card in the prompt and in its echo; the chip left the composer.
        rule.onAllNodes(hasText("notes.txt") and hasText("Document")).assertCountEquals(2)
        // No chip with a remove action is left once the prompt has gone.
        rule.onNodeWithContentDescription("Remove notes.txt").assertDoesNotExist()
    }

    @Test
    fun anEmptyPromptCannotBeSent() {
        host("w3")
        waitFor("Write an importer")
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        // Whitespace alone counts as empty, so Send stays disabled.
        rule.onNodeWithText("Send").assertIsNotEnabled()
    }

    @Test
    fun stopCancelsTheRunningJobOnTheServer() {
        // w1 has a running job whose log is replayed when the thread opens.
        host("w1")
        // The running turn's log is replayed over the socket.
        waitFor("The cache lives under /tmp")
        // The icon described as Stop is tapped first, then the button labelled Stop.
        rule.onNodeWithContentDescription("Stop").performClick()
        rule.onNodeWithText("Stop").performClick()
        // The cancel must reach the store as status cancelled for job j3; then the composer shows
        // Send again.
        waitForStore { stored("jobs", "j3").getString("status") == "cancelled" }
        waitFor("Send")
    }

    @Test
    fun approvingTheInlineRequestRecordsIt() {
        host("w1")
        // w1's pending elevation request e1 shows its command inline in the thread.
        waitFor("sudo systemctl restart harbor-thumbnailer")
        rule.onNodeWithText("Approve").performClick()
        waitForStore { stored("elevation_requests", "e1").getString("status") == "approved" }
        // Once approved, the inline request leaves the thread.
        rule.waitUntilDoesNotExist(hasText("sudo systemctl restart harbor-thumbnailer"), 5_000)
    }

    @Test
    fun theTitlesInfoOpensTheProject() {
        host("w3")
        waitFor("Write an importer")
        // The info button is the one control without a label.
        val unlabeled = SemanticsMatcher("unlabeled") { node ->
            node.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty() &&
                node.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() && SemanticsActions.SetText !in node.config
        }
        // Clicks the only clickable node with no description, no text and no text input.
        rule.onNode(hasClickAction() and unlabeled).performClick()
        // The sheet names the workspace's project.
        waitFor("Workspace in Ledger")
        rule.onNodeWithText("Open project").performClick()
        rule.waitUntilAtLeastOneExists(hasText("project"), 5_000)
        // The plain project route received w3's project id and name.
        val args = nav.currentBackStackEntry!!.arguments!!
        assertEquals("p2" to "Ledger", args.getString("projectId") to args.getString("name"))
    }
}
