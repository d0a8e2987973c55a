/*
 * Checks the notice posted after this app's own package is replaced. The test starts an install of
 * its own package through ApkInstaller, lets the download finish, then broadcasts
 * ACTION_MY_PACKAGE_REPLACED twice and expects exactly one notice. RecordingSession shadows the
 * install session.
 */
package dev.belvovik.mobile.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.belvovik.mobile.install.ApkInstaller
import dev.belvovik.mobile.install.InstallPhase
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.gallery.RecordingSession
import dev.belvovik.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingSession::class])
class SelfUpdateReceiverTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = StubServer(StubServer.defaultSeed()).apply { start() }

    @After
    fun tearDown() {
        // ApkInstaller.tasks is shared state, so tasks a test leaves are cancelled before the next
        // test runs.
        ApkInstaller.tasks.value.keys.forEach { ApkInstaller.cancel(context, it) }
        server.shutdown()
    }

    @Test
    fun packageReplacedAfterASelfInstallPostsTheUpdatedNotice() {
        // An install of this app's own package marks its version before the session is committed.
        val url = server.url + "/api/mobile-apps/a1/download"
        ApkInstaller.start(
            context, ApiClient(server.url, "seed-token"), "a1", context.packageName,
            "Belvovik", "1.3.0", 0L, url, url,
        )
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds while the task is downloading, idling the main looper.
        while (ApkInstaller.tasks.value["a1"]?.phase is InstallPhase.Downloading) {
            check(System.currentTimeMillis() < end) { "the download didn't finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val posted = shadowOf(manager)

        context.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        // Idling delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Belvovik updated to 1.3.0", posted.allNotifications.single().extras.getString("android.title"))
        val tap = shadowOf(posted.allNotifications.single().contentIntent).savedIntent
        assertTrue(tap.getBooleanExtra("open_gallery", false))

        // The mark is used up: a later replacement posts nothing more.
        manager.cancelAll()
        context.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        shadowOf(Looper.getMainLooper()).idle()
        // cancelAll cleared the first notice, so any count above zero would mean the second
        // broadcast posted again.
        assertEquals(0, posted.allNotifications.size)
    }
}
