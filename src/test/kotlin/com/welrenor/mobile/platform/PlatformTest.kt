/*
 * Robolectric tests for the app's process-level services: the stored server config and its
 * partitions, the SQLite outbox, the file log, logging of earlier exits and the accessibility
 * check. Tests save or swap a config through configStore or useServer. They then build a second
 * store or call onCreate again, to show that state outlives one instance or one process start. The
 * MockWebServer only supplies a base URL for configs and is shut down after every test, while
 * scope supplies the partition names the store is expected to report.
 */
package com.welrenor.mobile.platform

import android.Manifest
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.job.JobScheduler
import android.content.pm.PackageManager
import android.provider.Settings
import com.welrenor.mobile.BuildConfig
import com.welrenor.mobile.app
import com.welrenor.mobile.calendar.CalendarSyncJob
import com.welrenor.mobile.core.AccountStorageScope
import com.welrenor.mobile.useServer
import com.welrenor.shared.QueueChannel.SAMPLE
import com.welrenor.shared.QueueChannel.SOCKET
import com.welrenor.shared.ServerConfig
import java.io.File
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    /**
     * Its URL becomes the server address in every config these tests save.
     */
    private val server = MockWebServer()
    /**
     * Built from the same trial flag as the app, so its unboundPartition and legacyPartition are
     * the names ConfigStore should return.
     */
    private val scope = AccountStorageScope(BuildConfig.IN_PLACE_TRIAL)
    /**
     * Reads only the current log file; anything rotated into app.log.1 is not included.
     */
    private fun logText() = File(app().filesDir, "app.log").readText()

    @After fun close() = server.shutdown()

    @Test
    fun processStartsUnboundAndSchedulesCalendarSyncOnceConfigured() {
        val app = app()
        val jobs = app.getSystemService(JobScheduler::class.java)
        // A fresh process has no stored config, so it reports the unbound partition and has not
        // yet scheduled the calendar job.
        assertNull(app.configStore.load())
        assertEquals(scope.unboundPartition, app.configStore.partition())
        assertTrue(jobs.allPendingJobs.isEmpty())

        app.configStore.save(ServerConfig(server.url("/").toString(), 7, "t"))
        app.onCreate() // the next process start finds the stored config
        // single() fails if the second start scheduled no job or more than one.
        val job = jobs.allPendingJobs.single()
        assertEquals(CalendarSyncJob::class.java.name, job.service.className)
        // On a device JobScheduler refuses a persisted job to an app without RECEIVE_BOOT_COMPLETED.
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        // Either side passes: a job that is not persisted needs no permission, and a persisted one
        // needs it among the requested permissions, where a null list counts as empty.
        assertTrue(!job.isPersisted || Manifest.permission.RECEIVE_BOOT_COMPLETED in requested.orEmpty())
    }

    @Test
    fun configSavesLoadsBackAndClearsToUnbound() {
        val config = ServerConfig(server.url("/").toString(), 42, "secret")
        // The save goes through the app's store, and a separate ConfigStore reads it back, so the
        // values must come from shared storage.
        app().configStore.apply { save(config); verbose = true }
        val store = ConfigStore(app())
        assertEquals(config, store.load())
        assertEquals(42L, store.deviceId())
        // A config without a user id reports the legacy partition, and the device id 42 is
        // returned as a Long.
        assertEquals(scope.legacyPartition, store.partition())
        assertNull(store.userId())
        assertTrue(store.canCollect())

        // Clearing through the app's store is visible to the second instance, which drops the
        // binding but keeps verbose.
        app().configStore.clear()
        assertNull(store.load())
        assertNull(store.deviceId())
        assertEquals(scope.unboundPartition, store.partition())
        assertFalse(store.canCollect())
        assertTrue(store.verbose) // a device setting, kept
    }

    @Test
    fun outboxKeepsRowsAndStateAndBelongsToOneConfig() {
        val app = app()
        // useServer returns the config it bound, and it is kept so acceptsConfig can be checked
        // after other configs are bound.
        val a = app.useServer(server, 7, "a")
        app.outbox.apply {
            enqueue(SAMPLE, "s1", 100)
            enqueue(SOCKET, "k1", 150)
            // The rows are s1 at 100, k1 at 150 on SOCKET, and s2 and s3 at 200; prune compares
            // against these numbers.
            enqueueMany(SAMPLE, listOf("s2", "s3"), 200)
            setState("k", "v")
            setState("gone", "x")
            // Setting null removes the key, so getState returns null for it later.
            setState("gone", null)
        }
        val box = SqliteOutbox(app) // reopened
        // peek returns one channel's rows oldest first, up to the limit.
        assertEquals(listOf("s1", "s2"), box.peek(SAMPLE, 2).map { it.body })
        assertEquals(3, box.count(SAMPLE))
        assertEquals(4, box.count())
        // Removes s1 by id, leaving s2 and s3 in SAMPLE.
        box.delete(listOf(box.peek(SAMPLE, 1).single().id))
        assertEquals(1, box.prune(200)) // k1 only: rows made at the cut stay
        assertEquals(listOf("s2", "s3"), box.peek(SAMPLE, 9).map { it.body })
        // k1 was the only SOCKET row, so that channel is now empty.
        assertEquals(0, box.count(SOCKET))
        assertEquals("v", box.getState("k"))
        assertNull(box.getState("gone"))
        assertTrue(box.acceptsConfig(a))
        // The token is part of the match, so a copy that differs only in token is refused.
        assertFalse(box.acceptsConfig(a.copy(token = "other")))

        // Binding device 8 gives app.outbox a store that is empty and no longer accepts config a.
        val b = app.useServer(server, 8, "b")
        assertTrue(app.outbox.acceptsConfig(b))
        assertFalse(app.outbox.acceptsConfig(a))
        assertEquals(0, app.outbox.count()) // another device's rows are not there
        app.outbox.enqueue(SAMPLE, "b1", 1)
        app.useServer(server, 8, "c") // a new token for the same device keeps its queue
        assertEquals(1, app.outbox.count())
    }

    @Test
    fun fileLogWritesWarningsAlwaysAndInfoOnlyWhenVerbose() {
        val app = app()
        // Verbose is still off, so this info line must not reach the file.
        app.log.info("quiet-line")
        app.log.warn("warn-line", IllegalStateException("boom"))
        app.configStore.verbose = true
        app.log.info("loud-line")
        val text = logText()
        assertFalse("quiet-line" in text)
        assertTrue("warn-line" in text && "boom" in text && "loud-line" in text)

        // Afterwards app.log.1 holds the huge line, and app.log holds only the short "after"
        // entry, under 200 characters.
        app.log.warn("x".repeat(600 * 1024)) // past the bound the file moves aside
        app.log.warn("after")
        assertTrue(File(app.filesDir, "app.log.1").length() > 600 * 1024)
        assertTrue(logText().length < 200)
    }

    @Test
    fun previousExitsAreLoggedOnceAcrossStarts() {
        val app = app()
        // The shadow activity manager supplies one crash record for this package with pid 4242.
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setPid(4242)
                .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(5_000).build(),
        )
        // Both starts see the same record, and a single match shows that the second start does not
        // log it again.
        app.onCreate()
        app.onCreate()
        assertEquals(1, Regex("pid=4242").findAll(logText()).count())
    }

    @Test
    fun accessibilityRepairSeesInputServiceInEitherForm() {
        val app = app()
        assertFalse(AccessibilityRepair.isEnabled(app))
        val key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        // A colon-separated list in which the app's service appears in the short form, with the
        // class after a leading dot.
        Settings.Secure.putString(app.contentResolver, key, "other.pkg/.A:com.welrenor.mobile/.InputService")
        assertTrue(AccessibilityRepair.isEnabled(app))
        // The class name matches but sits under another package, so the app's service does not
        // count as enabled.
        Settings.Secure.putString(app.contentResolver, key, "other.pkg/com.welrenor.mobile.InputService")
        assertFalse(AccessibilityRepair.isEnabled(app))
    }
}
