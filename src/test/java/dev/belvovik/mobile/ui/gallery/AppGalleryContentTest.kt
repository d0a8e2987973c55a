/*
 * Tests the app gallery screen against a StubServer, with a Robolectric shadow that captures what
 * the platform installer session receives. show registers the notes package as installed at
 * version 12, composes the gallery in a NavHost and waits for the list; the tests then check
 * ordering, the install flow and a refused download. RecordingSession keeps the streamed APK bytes
 * and the status IntentSender in companion fields, and report later uses that sender to deliver
 * status intents. Those fields and ApkInstaller.tasks outlive a single test, so show clears the
 * receiver and stop cancels every task before shutting the server down.
 */
package dev.belvovik.mobile.ui.gallery

import android.app.Application
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.belvovik.mobile.AppGalleryContent
import dev.belvovik.mobile.install.ApkInstaller
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.stub.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * Robolectric's session, keeping what is written and the status receiver: its own drops the bytes,
 * has no staging progress and reports success on commit without a status, where the system sends one.
 */
@Implements(PackageInstaller.Session::class)
class RecordingSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * Accepts staging progress and ignores it, so an installer that reports progress gets no
     * error.
     */
    @Implementation
    fun setStagingProgress(progress: Float) = Unit

    /**
     * Every openWrite returns the one shared buffer after clearing it, so written holds only the
     * last stream opened; the install test compares it byte for byte with the APK file.
     */
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written.apply { reset() }

    /**
     * Only records the receiver and sends no status, so the install stays pending until a test
     * calls report.
     */
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        receiver = statusReceiver
    }

    companion object {
        /**
         * Kept in the companion because Robolectric creates the shadow instances; show resets
         * receiver, but written is cleared only by the next openWrite.
         */
        val written = ByteArrayOutputStream()
        /**
         * Volatile so the waitUntil poll sees a value set on another thread.
         */
        @Volatile var receiver: IntentSender? = null
    }
}

/** The gallery against the stand-in server's two latest apps, Notes installed at its older build. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingSession::class])
class AppGalleryContentTest {
    @get:Rule
    val rule = createComposeRule()
    private val server = StubServer(StubServer.defaultSeed()).apply { start() }
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() {
        // runOnIdle runs once composition has settled; cancelling every task keeps ApkInstaller's
        // shared task map from carrying installs into the next test.
        rule.runOnIdle { ApkInstaller.tasks.value.keys.forEach { ApkInstaller.cancel(context, it) } }
        server.shutdown()
    }

    private fun show() {
        RecordingSession.receiver = null
        // Notes at long version code 12 is older than the server's build, which gives it Update
        // and leaves Tasks with Install.
        shadowOf(context.packageManager).installPackage(
            PackageInfo().apply { packageName = "dev.example.notes"; longVersionCode = 12 },
        )
        rule.setContent {
            val scope = rememberCoroutineScope()
            val drawerState = rememberDrawerState(DrawerValue.Closed)
            NavHost(rememberNavController(), startDestination = "app-gallery") {
                composable("app-gallery") { AppGalleryContent(ApiClient(server.url, "seed-token"), scope, drawerState) }
            }
        }
        // Tasks appearing means the app list has loaded.
        waitFor("Tasks")
    }

    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 10_000)

    /**
     * Orders the two names by the vertical position of their nodes, so the result reads top to
     * bottom: Notes at y=100 and Tasks at y=300 gives [Notes, Tasks].
     */
    private fun order() = listOf("Notes", "Tasks").sortedBy { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }

    /**
     * Opens the sort menu by its content description, then picks the option with this label.
     */
    private fun sortBy(label: String) {
        rule.onNodeWithContentDescription("Ordenar").performClick()
        rule.onNodeWithText(label).performClick()
    }

    @Test
    fun listsTheLatestAppsSortedOffersUpdateOrInstallAndReordersOnSort() {
        show()
        rule.onNodeWithText("Notes").performClick()
        waitFor("- Pin notes to the top\n- Faster search")
        // These button texts begin with a space, so exact matching must include it.
        rule.onNodeWithText(" Update").assertExists()
        rule.onNodeWithText(" Install").assertExists()
        rule.onNode(hasContentDescription("Installed")).assertExists()
        // The default order is by name.
        assertEquals(listOf("Notes", "Tasks"), order())
        // Sorting by update time descending puts Tasks above Notes, so Tasks has the newer update
        // time in the seed.
        sortBy("Updated ↓")
        rule.waitForIdle()
        assertEquals(listOf("Tasks", "Notes"), order())
        sortBy("Name")
        rule.waitForIdle()
        assertEquals(listOf("Notes", "Tasks"), order())
    }

    @Test
    fun installStreamsTheApkIntoASessionAndFollowsItsStatus() {
        show()
        rule.onNodeWithText(" Install").performClick()
        // The bytes are compared only once Cancel is disabled and commit has stored the receiver,
        // so the stream is complete by then.
        rule.waitUntilAtLeastOneExists(hasText("Cancel") and isNotEnabled(), 10_000)
        rule.waitUntil(5_000) { RecordingSession.receiver != null }
        // Read relative to the working directory; the session must have received exactly the
        // served file.
        assertArrayEquals(File("stubs/server/apps/example.apk").readBytes(), RecordingSession.written.toByteArray())

        // A pending-user-action status must make the screen offer Review and start the
        // confirm-install intent carried in EXTRA_INTENT.
        report(PackageInstaller.STATUS_PENDING_USER_ACTION)
        waitFor("Review")
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(context).nextStartedActivity.action)
        report(PackageInstaller.STATUS_SUCCESS)
        waitFor(" Open")
    }

    @Test
    fun aDownloadTheServerRefusesOffersRetry() {
        show()
        // Removing the first mobile_apps entry after the list has loaded makes the server refuse
        // the download that Update asks for, so the screen offers Retry and shows the HTTP reason.
        synchronized(server.store) { server.store.getJSONArray("mobile_apps").remove(0) }
        rule.onNodeWithText(" Update").performClick()
        waitFor(" Retry")
        rule.onNodeWithText("Client Error").assertExists()
    }

    /** Sends the session's result as the system does, with its status. */
    private fun report(status: Int) {
        // EXTRA_INTENT carries the confirm action, so a pending-action status has an activity
        // intent for the screen to start.
        val result = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        // The receiver is set only by commit; sendIntent delivers the result with request code 0
        // and no completion callback or handler.
        RecordingSession.receiver!!.sendIntent(context, 0, result, null, null)
    }
}
