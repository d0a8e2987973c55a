/*
 * Checks ProviderUsageContent against the StubServer's seeded usage: per-provider meters, balances
 * and errors, totals for the default 30-day window and for 7 days, and the back button. The test
 * builds ProviderUsageViewModel itself, collects its state and passes both in, while a
 * LaunchedEffect pushes provider-usage over a Home route so Volver has a route to return to. row
 * scrolls the single scrollable list to each expected text before asserting, because rows far from
 * view may not be composed.
 */
package dev.belvovik.mobile.ui.usage

import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.belvovik.mobile.ProviderUsageContent
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.stub.StubServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class ProviderUsageContentTest {
    @get:Rule
    val rule = createComposeRule()

    private val server = StubServer(StubServer.defaultSeed()).apply { start() }

    @After
    fun stop() = server.shutdown()

    /** Scrolls the usage list to the row holding [text] and checks it is there. */
    private fun row(text: String) {
        // Needs exactly one node with the scroll-to-node action; the target is matched by
        // substring.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
        rule.onNodeWithText(text, substring = true).assertExists()
    }

    @Test
    fun showsTheSeedsMetersAndBalancesAsksForSevenDaysAndGoesBack() {
        val vm = ProviderUsageViewModel(ApiClient(server.url, "seed-token"))
        rule.setContent {
            val navController = rememberNavController()
            // The state is collected here and handed to the screen, which therefore redraws on
            // every emission of vm.state.
            val state = vm.state.collectAsState()
            NavHost(navController, startDestination = "home") {
                composable("home") { Text("Home") }
                composable("provider-usage") { ProviderUsageContent(vm, state, navController) }
            }
            // Runs once after the first composition, leaving home beneath the usage screen.
            LaunchedEffect(Unit) { navController.navigate("provider-usage") }
        }
        // Waits for the first meter before scrolling to the rest.
        rule.waitUntilAtLeastOneExists(hasText("42% · resets in", substring = true), 5_000)
        listOf("Claude · max", "63% · resets in", "Extra usage: $12.50 of $50.00", "18%", "35%", "7%").forEach(::row)
        // Waits for the Model router section before checking its rows.
        rule.waitUntilAtLeastOneExists(hasText("Model router"), 5_000)
        listOf("18.40 USD of 50.00", "1.20 USD", "Top up before the weekend", "HTTP 503").forEach(::row)
        // Totals for the default window: tokens, cost, sessions and models.
        listOf("Total (30d)", "2.3M · $51.27 · 38 sessions · 3 models", "1.6M · $38.40 · 22 sessions").forEach(::row)

        // Choosing 7d asks for the shorter window, and the totals label changes to match.
        rule.onNodeWithText("7d").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Total (7d)"), 5_000)
        // Claude's older record falls out of the 7-day window, from its row as from the totals.
        listOf("1.8M · $41.27 · 34 sessions · 3 models", "1.1M · $28.40 · 18 sessions", "Harbor", "Pocket apps").forEach(::row)
        // The 30-day figure must be gone from every row.
        rule.onNodeWithText("1.6M · $38.40 · 22 sessions", substring = true).assertDoesNotExist()

        // Volver pops back to Home.
        rule.onNodeWithContentDescription("Volver").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Home"), 5_000)
    }
}
