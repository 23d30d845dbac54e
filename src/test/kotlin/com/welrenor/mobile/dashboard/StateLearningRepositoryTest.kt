/*
 * Tests StateLearningRepository.dispatch for the bootstrap, feedback and withdraw actions against
 * a MockWebServer served over TLS. start() makes a self-signed certificate, serves with it, and
 * swaps the app's HTTP client for one that trusts it. Only requests under /api/v1/state/ are
 * recorded. They are answered by method and path with the status held in status, plus a Location
 * header, so changing status shows how each HTTP outcome is reported. Bad input must fail with
 * IllegalArgumentException before any request. Config, network and HTTP failures must fail with
 * IllegalStateException and a user message.
 */
package com.welrenor.mobile.dashboard

import com.welrenor.mobile.app
import com.welrenor.mobile.replaceHttpClient
import com.welrenor.mobile.useServer
import java.net.InetAddress
import java.time.Duration
import java.time.Instant
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateLearningRepositoryTest {
    private val server = MockWebServer()
    /**
     * State-API requests only, shared between the server thread and the test.
     */
    private val requests = Collections.synchronizedList(mutableListOf<RecordedRequest>())
    /**
     * Status for every state-API answer; the refusals test steps it through 401, 422 and 302.
     */
    private var status = 200

    /** Serves the state API over TLS and makes the app's client trust the test certificate. */
    private fun start(): StateLearningRepository {
        // The name must match the host in the server's URL, or hostname verification fails.
        val held = HeldCertificate.Builder().addSubjectAlternativeName(InetAddress.getByName("localhost").canonicalHostName).build()
        // false: the server is not acting as a tunnel proxy.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                // /elsewhere answers 200, so a client that followed the redirect would see
                // success; these requests are not recorded.
                if (!path.startsWith("/api/v1/state/")) return MockResponse().setResponseCode(if (path == "/elsewhere") 200 else 404).setBody("{}")
                requests += request
                val body = when {
                    // DELETE gets an empty body, model reads a list, other GETs an items object,
                    // and POSTs a created id.
                    request.method == "DELETE" -> ""
                    path.endsWith("/models") -> """[{"metric":"energy"}]"""
                    request.method == "GET" -> """{"items":[]}"""
                    else -> """{"id":"f-1"}"""
                }
                // Every state-API answer carries a Location, which only matters when status is a
                // 3xx.
                return MockResponse().setResponseCode(status).setHeader("Location", "/elsewhere").setBody(body)
            }
        }
        server.start()
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(held.certificate).build()
        // newBuilder keeps the app client's other settings and only replaces the trust material.
        app().replaceHttpClient(app().http.newBuilder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build())
        app().useServer(server)
        return StateLearningRepository(app())
    }

    @After fun stop() = server.shutdown()

    /**
     * Returns the message of the expected IllegalStateException.
     */
    private fun failure(block: () -> Unit): String = assertThrows(IllegalStateException::class.java) { block() }.message!!

    /**
     * The default id is the uppercase form of ID, so a successful send shows that ids are accepted
     * in either case.
     */
    private fun feedback(id: String = ID.uppercase(), metric: String = "focus", direction: String = "low") =
        JSONObject().put("metric", metric).put("prediction_id", id).put("direction", direction)

    @Test
    fun bootstrapReadsModelsAndTheLastWeekOfFeedback() {
        val result = start().dispatch("learning.bootstrap", JSONObject()) as JSONObject
        assertEquals("energy", (result.get("models") as JSONArray).getJSONObject(0).getString("metric"))
        assertTrue(result.getJSONObject("feedback").has("items"))
        val read = requests.single { it.requestUrl!!.encodedPath == "/api/v1/state/feedback" }.requestUrl!!
        // Feedback is read with limit 1000 from about seven days back; one extra minute allows for
        // test run time.
        assertEquals("1000", read.queryParameter("limit"))
        val age = Duration.between(Instant.parse(read.queryParameter("from")), Instant.now())
        assertTrue(age in Duration.ofDays(7)..Duration.ofDays(7).plusMinutes(1))
        assertTrue(requests.all { it.getHeader("Authorization") == "Bearer token-7" })
    }

    @Test
    fun feedbackIsSentInCanonicalFormAndWithdrawn() {
        val repository = start()
        val saved = repository.dispatch("learning.feedback", feedback()) as JSONObject
        assertEquals("f-1", saved.getString("id"))
        val sent = requests.last()
        assertEquals("POST /api/v1/state/feedback", "${sent.method} ${sent.requestUrl!!.encodedPath}")
        val body = JSONObject(sent.body.readUtf8())
        // The uppercase id arrives in lowercase canonical form.
        assertEquals(ID, body.getString("prediction_id"))
        assertEquals("focus low", "${body.getString("metric")} ${body.getString("direction")}")
        // Withdraw returns JSONObject.NULL after a DELETE on the feedback's own path.
        assertEquals(JSONObject.NULL, repository.dispatch("learning.withdraw", JSONObject().put("id", ID)))
        assertEquals("DELETE /api/v1/state/feedback/$ID", requests.last().let { "${it.method} ${it.requestUrl!!.encodedPath}" })
    }

    @Test
    fun refusals() {
        assertEquals("请先配置设备连接", failure {
            // Without start(), no device connection is configured.
            StateLearningRepository(app()).dispatch("learning.bootstrap", JSONObject())
        })
        val repository = start()
        // An unknown metric, a malformed id and an unknown direction are each rejected; 371 shows
        // no request was made for them.
        for (bad in listOf(feedback(metric = "mood"), feedback(id = "not-a-uuid"), feedback(direction = "up")))
            assertThrows(IllegalArgumentException::class.java) { repository.dispatch("learning.feedback", bad) }
        assertEquals("不支持的校准操作", failure { repository.dispatch("learning.reset", JSONObject()) })
        assertTrue(requests.isEmpty())
        for ((code, message) in listOf(401 to "当前设备没有状态读取或自评写入权限", 422 to "反馈与所选估计不匹配，请刷新后重试",
            // A redirect is not followed.
            302 to "请求状态未核实，请刷新反馈记录核对")) {
            status = code
            assertEquals(message, failure { repository.dispatch("learning.feedback", feedback()) })
        }
        server.shutdown()
        assertEquals("暂时无法读取校准状态", failure { repository.dispatch("learning.bootstrap", JSONObject()) })
        // A failed read reports that state could not be read, while a failed write says the
        // outcome is unknown and asks the user to check.
        assertEquals("反馈结果未核实，请查看记录后再操作", failure { repository.dispatch("learning.feedback", feedback()) })
        // Plain http is refused before any request.
        val plain = MockWebServer()
        app().useServer(plain)
        // A plain-http server is rejected before connecting, so it receives no request.
        assertThrows(IllegalArgumentException::class.java) { repository.dispatch("learning.bootstrap", JSONObject()) }
        assertEquals(0, plain.requestCount)
        plain.shutdown()
    }

    private companion object {
        const val ID = "0f8e6b2a-3c1d-4e5f-9a7b-1c2d3e4f5a6b"
    }
}
