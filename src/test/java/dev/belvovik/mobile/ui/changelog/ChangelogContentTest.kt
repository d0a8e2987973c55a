/*
 * Hosts ChangelogContent alone in a NavHost and checks that it shows the release read from the
 * app's assets, with its note, build number and Current badge.
 */
package dev.belvovik.mobile.ui.changelog

import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.belvovik.mobile.ChangelogContent
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChangelogContentTest {
    @get:Rule
    val rule = createComposeRule()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun showsTheAssetsReleaseWithTheCurrentBadge() {
        // ChangelogContent needs a nav host, a scope and a drawer state, so a one-route host is
        // built around it.
        rule.setContent {
            val scope = rememberCoroutineScope()
            val drawerState = rememberDrawerState(DrawerValue.Closed)
            NavHost(rememberNavController(), startDestination = "changelog") {
                composable("changelog") { ChangelogContent(scope, drawerState) }
            }
        }
        // The release loads asynchronously; the test waits up to 5 seconds for its version.
        rule.waitUntilAtLeastOneExists(hasText("0.1.0"), 5_000)
        rule.onNodeWithText("• First build of Belvovik Mobile.").assertIsDisplayed()
        rule.onNodeWithText("build 1").assertIsDisplayed()
        rule.onNodeWithText("Current").assertIsDisplayed()
    }
}
