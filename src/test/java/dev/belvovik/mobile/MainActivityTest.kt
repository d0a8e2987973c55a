/*
 * Drives the whole app from MainActivity under Robolectric against a StubServer on its default
 * seed, each test getting a new server and activity. Helpers idle the main looper while polling,
 * so network answers and posted callbacks run. They treat a screen as shown when its drawer row is
 * selected and a non-selectable title with the same text exists. restart stores a sign-in and
 * recreates the activity, so a test can begin past sign-in.
 */
package dev.belvovik.mobile

import android.Manifest
import android.app.Application
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import dev.belvovik.mobile.data.TokenStore
import dev.belvovik.mobile.notifications.LiveConnectionService
import dev.belvovik.mobile.notifications.openAppIntent
import dev.belvovik.mobile.ui.nav.DrawerDestination
import dev.belvovik.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The app from its launcher activity, against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Started on construction, so each test instance has its own running server, shut down in
     * tearDown.
     */
    private val server = StubServer(StubServer.defaultSeed()).apply { start() }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = TokenStore(app)

    @Before
    fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(app)

    @After
    fun tearDown() = server.shutdown()

    /**
     * Polls for up to 10 seconds, idling the main looper before each check so work posted there
     * runs.
     */
    private fun until(condition: () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun waitFor(matcher: SemanticsMatcher) = until { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun drawerItem(label: String) = rule.onNode(hasText(label) and isSelectable())

    /** Waits for [label]'s screen: its drawer row selected and its title shown. */
    private fun waitForScreen(label: String) {
        // Drawer rows are selectable, so the first wait finds the drawer row marked selected and
        // the second finds the screen's title, a node with the same text that isn't selectable.
        waitFor(hasText(label) and isSelected())
        waitFor(hasText(label) and !isSelectable())
    }

    /**
     * single() fails unless exactly one work item is registered under that unique name.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("elevation_poll").get().single().state

    /** A new start of the activity with a stored sign-in; [biometric] turns the lock on. */
    private fun restart(biometric: Boolean = false) {
        store.save(TokenStore.Credentials(server.url, "seed-token", "t1"))
        store.biometricEnabled = biometric
        // Recreating makes the activity start again with the saved credentials and lock flag.
        rule.activityRule.scenario.recreate()
    }

    @Test
    fun signsInStartsTheBackgroundWorkAndSignsOutThenInAgainWithTheNewSignInsUsage() {
        rule.signIn(server.url)
        rule.onNodeWithText("Not now").performClick()
        waitForScreen("Dashboard")
        // Signing in must enqueue the periodic poll, start LiveConnectionService and ask for the
        // notification permission.
        until { work() == WorkInfo.State.ENQUEUED }
        assertEquals(LiveConnectionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList(),
        )
        waitFor(hasText("Claude: 63%"))

        // The new percent is written while holding the store's monitor and before sign-out, so the
        // next sign-in can only show it by reading the server again.
        synchronized(server.store) {
            server.store.getJSONObject("plan_usage").getJSONObject("claude").getJSONObject("session").put("percent", 91.0)
        }
        rule.onNodeWithText("Sign out").performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("Server URL"))
        assertNull(store.load())
        // Signing out must clear the stored credentials, cancel the poll and stop the service.
        assertEquals(WorkInfo.State.CANCELLED, work())
        assertEquals(LiveConnectionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // The local login is still chosen, and the drawer's meter reads with the new sign-in's client.
        rule.signIn(server.url, candelaria = false)
        waitForScreen("Dashboard")
        waitFor(hasText("Claude: 91%"))
    }

    @Test
    fun eachDrawerItemReachesItsScreen() {
        restart()
        waitForScreen("Dashboard")
        // The drawer is walked in reverse order from the dashboard, and each item's screen is
        // confirmed before the next click.
        DrawerDestination.entries.reversed().forEach {
            drawerItem(it.label).performSemanticsAction(SemanticsActions.OnClick)
            waitForScreen(it.label)
        }
        // Plan usage is a drawer entry of its own, checked by the title of the screen it opens.
        rule.onNodeWithText("Plan usage").performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("Provider usage"))
    }

    @Test
    fun quickAccessOffTheDashboardGoesToSettingsAndHome() {
        restart()
        waitForScreen("Dashboard")
        val grip = "打开快捷栏"
        // The quick-access grip must be absent on the dashboard and present on other screens. Its
        // Settings action leads to the System screen and Home to the dashboard, where the grip is
        // gone again.
        rule.onNodeWithContentDescription(grip).assertDoesNotExist()
        drawerItem("Projects").performSemanticsAction(SemanticsActions.OnClick)
        waitForScreen("Projects")
        listOf("Settings" to "System", "Home" to "Dashboard").forEach { (action, screen) ->
            rule.onNodeWithContentDescription(grip).performClick()
            rule.onNodeWithText(action).performClick()
            waitForScreen(screen)
        }
        rule.onNodeWithContentDescription(grip).assertDoesNotExist()
    }

    @Test
    fun aStoredSignInWithTheLockOnShowsTheGateAndItsUnlockReachesTheDashboard() {
        restart(biometric = true)
        // With the lock on, the gate replaces all content until the biometric prompt succeeds.
        waitFor(hasText("Locked -- unlock to continue"))
        rule.onNodeWithText("Dashboard").assertDoesNotExist()
        until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // The prompt's success is delivered on the UI thread.
        rule.runOnUiThread { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        waitForScreen("Dashboard")
    }

    @Test
    fun aServiceApprovalTapOpensApprovalsOnTheServiceTabOnce() {
        restart()
        waitForScreen("Dashboard")
        // The pending intent a notification would carry is unwrapped to its saved intent, checked
        // to target MainActivity, and delivered as a new intent to the running activity.
        val tap = shadowOf(openAppIntent(app, 1, "open_service_approvals")).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, tap) }
        waitForScreen("Approvals")
        waitFor(hasText("Service approvals") and isSelected())

        // The handled tap doesn't re-route the next sign-in in the same activity.
        rule.onNodeWithText("Sign out").performSemanticsAction(SemanticsActions.OnClick)
        rule.signIn(server.url)
        waitForScreen("Dashboard")
        // The tap is used once: after signing out and in again, the app lands on the dashboard,
        // not on approvals.
        drawerItem("Approvals").assertIsNotSelected()
    }

    @Test
    fun turningTheLockOnFromTheDrawerKeepsTheScreenUngated() {
        // The biometric manager is made to report that authentication is possible, so the drawer
        // toggle can prompt.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        restart()
        waitForScreen("Dashboard")
        rule.onNodeWithText("Biometric unlock: Off").performSemanticsAction(SemanticsActions.OnClick)
        until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        rule.runOnUiThread { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        waitFor(hasText("Biometric unlock: On"))
        // Turning the lock on from inside the app must not gate the screen that is already open.
        rule.onNodeWithText("Locked -- unlock to continue").assertDoesNotExist()
        waitForScreen("Dashboard")
    }
}
