// The README's start, for a person to watch; not a test: surefire's default includes (Test*,
// *Test, *Tests, *TestCase) leave it out of the suite. Run it with
//   mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// It starts the stand-in server on its seed, does the host's part (WorkManager's start-up, which
// the manifest's provider does on a device) and launches MainActivity under Robolectric; then it
// signs in as a person would, with the seed's password, vault digits and MFA code, printing the
// texts on screen at each step.
package dev.belvovik.mobile

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import dev.belvovik.stub.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Launches MainActivity for one run meant to be watched, printing what each sign-in step shows. It
 * asserts nothing.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Unlike the tests, the server is made inside the run, and WorkManager is set up only once
        // the activity exists.
        val server = StubServer(StubServer.defaultSeed()).apply { start() }
        println("Stand-in server on ${server.url}")
        WorkManagerTestInitHelper.initializeTestWorkManager(rule.activity)
        show("Launch")
        // show is passed as the step callback, so the screen is printed at each sign-in stage.
        rule.signIn(server.url, ::show)
        show("Signed in")
        server.shutdown()
    }

    /** Prints the texts of the screen's semantics tree, one node a line, under [step]. */
    private fun show(step: String) {
        rule.waitForIdle()
        println("\n== $step")
        // Walks depth-first, indenting two spaces per level, and prints a node's content
        // descriptions, texts and editable text joined by " | ". Children are always visited, even
        // under a hidden or textless node.
        fun walk(node: SemanticsNode, depth: Int, width: Int) {
            val texts = node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            // Off-screen nodes (the closed drawer) are left out.
            val shown = node.boundsInWindow.let { it.right > 0 && it.left < width }
            if (texts.isNotEmpty() && shown) println("  ".repeat(depth) + texts.joinToString(" | "))
                node.children.forEach { walk(it, depth + 1, width) }
        }
        // The unmerged tree keeps each text on its own node. Every root, such as a popup's, is
        // walked with its own width.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it, 0, it.size.width) }
    }
}

/**
 * Signs in from the sign-in screen at [url] as a person would: the Candelaria panel's local login
 * (unless [candelaria] is false: already chosen), the seed's password, vault digits and MFA code;
 * [seen] is told each step as it shows.
 */
internal fun AndroidComposeTestRule<*, *>.signIn(url: String, seen: (String) -> Unit = {}, candelaria: Boolean = true) {
    // The main looper runs here, where the network answers land.
    fun waitFor(text: String) = waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        // Requiring an enabled node keeps a step from tapping a button before it can act.
        onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }
    // Each wait fails after 10 seconds if its text never appears enabled.
    waitFor("Server URL")
    seen("Sign-in")
    onNodeWithText("Server URL").performTextReplacement(url)
    if (candelaria) {
        waitFor("Use BELVOVIK password instead")
        seen("Server URL typed: the server offers Candelaria")
        onNodeWithText("Use BELVOVIK password instead").performClick()
    }
    onNodeWithText("Password").performTextReplacement("correct horse")
    seen("Local login")
    onNodeWithText("Sign in").performClick()
    // A digit key appearing marks the vault keypad; each digit of the seed's code is then tapped
    // by its text.
    waitFor("0")
    seen("Vault keypad")
    "4071".forEach { onNodeWithText("$it").performClick() }
    waitFor("Verify")
    seen("MFA")
    // The MFA code goes into the screen's only node that accepts text.
    onNode(hasSetTextAction()).performTextReplacement("246810")
    onNodeWithText("Verify").performClick()
    // Returns once the dashboard title shows.
    waitFor("Dashboard")
}
