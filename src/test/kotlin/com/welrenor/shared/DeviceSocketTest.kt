/*
 * Tests DeviceSocket's WebSocket link against a MockWebServer upgrade: what it sends on connect,
 * how it routes incoming messages, and its backoff after a rejected handshake. A last test covers
 * DeviceStateTracker's change and snapshot messages. Messages the socket sends land in received,
 * and next reads them in order, waiting up to five seconds each. peer is the server end, used to
 * push to the device. clock is driven by hand with wall and elapsed time equal, so backoff
 * advances by raising now and calling tick.
 */
package com.welrenor.shared

import com.welrenor.mobile.await
import com.welrenor.mobile.webSocketUpgrade
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The device socket against MockWebServer's WebSocket upgrade (org.json comes from android-all). */
@RunWith(RobolectricTestRunner::class)
class DeviceSocketTest {
    private val server = MockWebServer()
    private val received = LinkedBlockingQueue<String>()
    private val pushes = LinkedBlockingQueue<Incoming.Push>()
    /**
     * Set and read on server and socket threads, hence volatile.
     */
    @Volatile private var peer: WebSocket? = null
    @Volatile private var calendarChanged = false
    private val clock = object : Clock {
        @Volatile var now = 1_000L
        override fun wallMs() = now
        override fun elapsedMs() = now
    }
    private val outbox = MemoryOutbox()
    /**
     * Built lazily on first use by start.
     */
    private val config by lazy { ServerConfig(server.url("/").toString(), 7, "tok") }
    private val socket = DeviceSocket(OkHttpClient(), outbox, clock, object : DeviceSocket.Listener {
        override fun onConnectionChanged(connected: Boolean) = Unit
        override fun onPush(push: Incoming.Push) { pushes.add(push) }
        // A fixed snapshot the socket sends after hello and queued messages.
        override fun snapshot() = """{"type":"device_state","at_ms":1}"""
        // Accepts only version 2, so c3 gets a failed ack.
        override fun onConfigDesired(config: Incoming.ConfigDesired) = config.version == 2
        override fun onCalendarChanged() { calendarChanged = true }
    })

    private fun upgrade() = webSocketUpgrade(opened = { peer = it }, received = { received.add(it) })
    private fun start() = socket.start(config, ProtocolJson.hello(7, "0.3.16"))
    private fun next(): JSONObject = JSONObject(received.poll(5, SECONDS) ?: error("nothing received"))

    @After fun close() { socket.stop(); server.shutdown() }

    @Test
    fun connectsWithTheTokenAndSendsHelloThenQueuedThenSnapshot() {
        // Before start the socket is closed, so the message waits in the outbox's SOCKET channel.
        socket.sendOrQueue("""{"type":"early"}""") // closed: queued
        assertEquals(1, outbox.count(QueueChannel.SOCKET))
        server.enqueue(upgrade())
        start()
        val request = server.takeRequest(5, SECONDS)!!
        assertEquals("/ws/device", request.path)
        assertEquals("Bearer tok", request.getHeader("Authorization"))
        // The order is hello, then the queued message, then the snapshot; afterwards the outbox is
        // empty.
        next().let { assertEquals("hello", it.getString("type")); assertEquals(7, it.getInt("device_id")) }
        assertEquals("early", next().getString("type"))
        assertEquals("device_state", next().getString("type"))
        await(timeoutMs = 5_000) { socket.isConnected }
        assertEquals(0, outbox.count())
    }

    @Test
    fun pushesReachTheListenerAndOtherRequestsGetFailedAcks() {
        server.enqueue(upgrade())
        start()
        // Skips hello and snapshot.
        repeat(2) { next() } // hello, snapshot
        peer!!.apply {
            send("""{"type":"push","op_id":"p1","kind":"notification","notification":{"title":"T","body":"B","data":{"k":1}},"payload":{"x":2}}""")
            send("""{"type":"push","op_id":"p2","kind":"buzz"}""")
            send("""{"type":"config_desired","op_id":"c2","version":2,"config":{}}""") // taken by the listener
            send("""{"type":"config_desired","op_id":"c3","version":3}""")
            send("""{"type":"calendar_changed"}""")
        }
        val note = PushNotification("T", "B", null, """{"k":1}""")
        assertEquals(Incoming.Push("p1", "notification", note, """{"x":2}"""), pushes.poll(5, SECONDS))
        // The next two messages sent are failed acks for p2 and c3, in that order, each with its
        // error text.
        for ((op, error) in listOf("p2" to "unsupported", "c3" to "collection config not supported yet")) {
            val ack = next()
            assertEquals("ack" to op, ack.getString("type") to ack.getString("op_id"))
            assertFalse(ack.getBoolean("ok"))
            assertEquals(error, ack.getString("error"))
        }
        await(timeoutMs = 5_000) { calendarChanged }
    }

    @Test
    fun aRejectedHandshakeSetsAuthFailedAndWaitsTheLongestBackoff() {
        // The first handshake is refused with 401, and the second upgrades.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(upgrade())
        start()
        await(timeoutMs = 5_000) { socket.authFailed }
        // After a 401 the retry waits 60_000 ms: a tick at 59_999 ms makes no request, and one
        // more millisecond lets tick reconnect.
        clock.now += 59_999
        socket.tick()
        assertEquals(1, server.requestCount)
        clock.now += 1
        socket.tick()
        assertEquals("hello", next().getString("type"))
        // A successful connect clears authFailed.
        await(timeoutMs = 5_000) { !socket.authFailed && socket.isConnected }
    }

    @Test
    fun trackerReportsOnlyChangesWithRisingTimesAndSnapshotsAllKnown() {
        // Maps each key except type to its value as a string.
        fun fields(json: String?) = JSONObject(json!!).let { o -> o.keys().asSequence().associateWith { o.get(it).toString() } - "type" }
        val tracker = DeviceStateTracker()
        // Nothing is known yet, so there is no snapshot.
        assertNull(tracker.snapshot(1))
        assertEquals(mapOf("at_ms" to "1000", "battery_pct" to "50", "charging" to "true"), fields(tracker.change(1000, 50, true)))
        // Only the changed field is sent, and at_ms goes to 1001 even though 1000 was given, since
        // report times must rise.
        assertEquals(mapOf("at_ms" to "1001", "charging" to "false"), fields(tracker.change(1000, 50, false)))
        // An unchanged battery level produces no message.
        assertNull(tracker.change(5000, batteryPct = 50))
        assertEquals(mapOf("at_ms" to "1002", "timezone" to "Asia/Shanghai"), fields(tracker.change(900, timezone = "Asia/Shanghai")))
        // The snapshot includes every known field and again gets a time one above the last, 1003.
        assertEquals(
            mapOf("at_ms" to "1003", "battery_pct" to "50", "charging" to "false", "timezone" to "Asia/Shanghai"),
            fields(tracker.snapshot(1002)),
        )
    }
}
