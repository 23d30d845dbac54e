/*
 * Drives the uploader from the app's outbox to a mock server and checks the outcomes. The tests
 * cover samples sent as one batch, a rejected batch split down to its bad row, and self-reports
 * sent before samples with 403 and 401 handled differently. They also cover a config the outbox
 * refuses and the separate self-report flush. Each test queues rows, scripts response codes, then
 * compares the returned counts, the recorded requests and what stays queued.
 */
package com.welrenor.shared

import com.welrenor.mobile.app
import com.welrenor.mobile.jsonObjects
import com.welrenor.mobile.useServer
import com.welrenor.shared.QueueChannel.SAMPLE
import com.welrenor.shared.QueueChannel.SELF_REPORT
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Uploads from the app's real SqliteOutbox to MockWebServer (org.json comes from android-all). */
@RunWith(RobolectricTestRunner::class)
class UploaderTest {
    private val server = MockWebServer()
    /**
     * Lazy, so the app is pointed at the server only when a test first needs the config.
     */
    private val config by lazy { app().useServer(server) }
    /**
     * Reading config first forces useServer to run before the outbox is fetched.
     */
    private val box get() = config.let { app().outbox } // the outbox resetAccount opened for it
    private val uploader by lazy { Uploader(app().http, box, app().clock) }

    private fun samples(vararg names: String) = box.enqueueMany(SAMPLE, names.map { """{"n":"$it"}""" }, 1)
    /**
     * The server answers requests in enqueue order, one response each.
     */
    private fun reply(vararg codes: Int) = codes.forEach { server.enqueue(MockResponse().setResponseCode(it)) }

    @After fun close() = server.shutdown()

    @Test
    fun queuedSamplesGoAsOneBatchAndAreDeleted() {
        samples("a", "b")
        reply(202)
        // Both rows go in one request with nothing dropped or left queued.
        assertEquals(UploadResult(2, 0, 0, true), uploader.runOnce(config))
        val request = server.takeRequest()
        // The device number in the path and the bearer token both come from the config useServer
        // returned.
        assertEquals("/api/v1/devices/7/samples", request.path)
        assertEquals("Bearer token-7", request.getHeader("Authorization"))
        val rows = JSONObject(request.body.readUtf8()).getJSONArray("samples")
        assertEquals(listOf("a", "b"), rows.jsonObjects().map { it.getString("n") })
        assertNotNull(uploader.lastSuccessWallMs)
    }

    @Test
    fun aRejectedBatchIsSplitUntilOnlyTheBadRowIsDropped() {
        // Answers by content, so any batch holding the bad row gets 422 however it is split.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setResponseCode(if ("bad" in request.body.readUtf8()) 422 else 200)
        }
        samples("a", "bad", "c", "d", "e")
        // Splitting isolates the bad row: four sent, one dropped, none left, and the run still
        // succeeds.
        assertEquals(UploadResult(4, 1, 0, true), uploader.runOnce(config))
    }

    @Test
    fun selfReportsGoFirstA403SparesSamplesAndA401StopsAll() {
        box.enqueue(SELF_REPORT, """{"r":1}""", 1)
        samples("a")
        // Self-reports go first, so 403 answers the self-report and 200 the sample batch.
        reply(403, 200)
        // The 403 marks self-reports forbidden but still lets the sample through; the self-report
        // stays queued and the run is not a full success.
        assertEquals(UploadResult(1, 0, 1, false), uploader.runOnce(config))
        assertEquals("/api/v1/state/self-reports", server.takeRequest().path)
        assertEquals("/api/v1/devices/7/samples", server.takeRequest().path)
        assertTrue(uploader.selfReportForbidden)
        assertFalse(uploader.authFailed)

        samples("b")
        reply(401, 200)
        // The still-queued self-report now gets 401, which marks auth as failed and ends the run
        // before samples, so both rows stay queued.
        assertEquals(UploadResult(0, 0, 2, false), uploader.runOnce(config))
        assertTrue(uploader.authFailed)
        // Two requests came from the first run and one from this one.
        assertEquals(3, server.requestCount) // the samples were not sent
    }

    @Test
    fun aConfigTheOutboxRefusesSendsNothing() {
        samples("a")
        box.enqueue(SELF_REPORT, "{}", 1)
        // Only the token differs, yet the outbox refuses this config.
        val other = config.copy(token = "other")
        assertEquals(0, uploader.runOnce(other).sent)
        flushSelfReports(app().http, box, other)
        assertEquals(0, server.requestCount)
        assertEquals(2, box.count())
    }

    @Test
    fun flushSelfReportsDropsRejectedOnesAndKeepsTheRestOnFailure() {
        box.enqueueMany(SELF_REPORT, (1..6).map { """{"r":$it}""" }, 1)
        // Six rows, five replies. 201 removes r1, 400, 409 and 422 drop r2 to r4, and 500 stops
        // the flush with r5 and r6 kept.
        reply(201, 400, 409, 422, 500)
        flushSelfReports(app().http, box, config)
        assertEquals(listOf("""{"r":5}""", """{"r":6}"""), box.peek(SELF_REPORT, 9).map { it.body })
        assertEquals(5, server.requestCount)
        server.takeRequest().let {
            assertEquals("/api/v1/state/self-reports", it.path)
            assertEquals("Bearer token-7", it.getHeader("Authorization"))
        }
        server.shutdown() // transport failure
        // With the server down the send fails, and the flush drops nothing.
        flushSelfReports(app().http, box, config)
        assertEquals(2, box.count(SELF_REPORT))
    }
}
