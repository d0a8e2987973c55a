/*
 * Runs the two periodic workers once each through WorkManager's test driver against a StubServer,
 * checking which notifications they post and where their taps lead. Each test has a stored
 * sign-in, schedules the worker under its unique name, forces one run and then reads the shadow
 * notification manager.
 */
package dev.belvovik.mobile.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import dev.belvovik.mobile.data.TokenStore
import dev.belvovik.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BackgroundWorkTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = StubServer(StubServer.defaultSeed()).apply { start() }
    /**
     * A getter, so each read returns the notifications active at that moment.
     */
    private val posted get() = shadowOf(context.getSystemService(NotificationManager::class.java)).activeNotifications

    @Before
    fun setUp() {
        // Credentials are stored before scheduling so the workers have a server and token to call.
        TokenStore(context).save(TokenStore.Credentials(server.url, "seed-token", "t1"))
        // The synchronous executor runs work on the thread that triggers it.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    @After
    fun tearDown() = server.shutdown()

    /** Runs the scheduled periodic work [name] once through the test driver, to its end. */
    private fun runOnce(name: String) {
        val workManager = WorkManager.getInstance(context)
        val id = workManager.getWorkInfosForUniqueWork(name).get().single().id
        // Marking constraints and the period delay as met lets the periodic work run now instead
        // of waiting for its interval.
        WorkManagerTestInitHelper.getTestDriver(context)!!.run {
            setAllConstraintsMet(id)
            setPeriodDelayMet(id)
        }
        val end = System.currentTimeMillis() + 10_000
        // A periodic work returns to ENQUEUED after a run, so that state means the run ended. The
        // wait fails after 10 seconds.
        while (workManager.getWorkInfoById(id).get()!!.state != WorkInfo.State.ENQUEUED) {
            check(System.currentTimeMillis() < end) { "$name didn't finish" }
            Thread.sleep(20)
        }
    }

    @Test
    fun pollNotifiesNewPendingRequestsOnly() {
        // e2 is marked as already seen, so only e1 may be posted; notification tags are request
        // ids.
        SeenRequests(context).markIfNew("e2")
        ElevationPollWorker.schedule(context)
        runOnce("elevation_poll")

        assertEquals(listOf("e1"), posted.map { it.tag })
        val tap = shadowOf(posted.single().notification.contentIntent).savedIntent
        // The tap must carry the extra that opens approvals.
        assertTrue(tap.getBooleanExtra("open_approvals", false))
    }

    @Test
    fun updateCheckNotifiesNewerVersionsOfInstalledApps() {
        // Notes 1.2.0 (12) is installed and 1.3.0 (13) is offered; Tasks is installed at its latest.
        listOf("dev.example.notes" to 12L, "dev.example.tasks" to 41L).forEach { (name, code) ->
            shadowOf(context.packageManager).installPackage(
                PackageInfo().apply { packageName = name; longVersionCode = code },
            )
        }
        MobileAppUpdateWorker.schedule(context)
        runOnce("mobile_app_update")

        // Only the package offered a newer version gets a notice, tagged with its package name.
        assertEquals(listOf("dev.example.notes"), posted.map { it.tag })
        val tap = shadowOf(posted.single().notification.contentIntent).savedIntent
        assertTrue(tap.getBooleanExtra("open_gallery", false))
    }
}
