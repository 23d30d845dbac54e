/*
 * Keeps one OkHttp WebSocket to the server, reconnecting with backoff whenever tick() is called,
 * and sends outgoing JSON either straight over the open socket or into the outbox's SOCKET queue.
 * start() and stop() replace or tear down the socket under one shared lock. Each socket's
 * callbacks carry the generation that was current when the socket was made, so events from a
 * replaced socket are dropped. On open, the hello, the queued items and the listener's snapshot
 * are sent before the socket counts as connected. Incoming messages are parsed and passed to the
 * listener, and a failure is answered with a negative ack. Changes in connection state reach the
 * listener through publish(), outside the lock.
 */
package com.welrenor.shared

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import java.util.concurrent.TimeUnit

class DeviceSocket(
    client: OkHttpClient,
    private val outbox: Outbox,
    private val clock: Clock,
    private val listener: Listener,
    private val settings: SocketSettings = SocketSettings(),
    private val log: Log = NullLog,
) : SocketSink {

    interface Listener {
        fun onCalendarChanged() {}

        fun onConfigDesired(config: Incoming.ConfigDesired): Boolean = false

        fun onConnectionChanged(connected: Boolean)

        @Throws(JSONException::class)
        fun onPush(push: Incoming.Push)

        @Throws(JSONException::class)
        fun snapshot(): String?
    }

    /**
     * OkHttp's protocol-level ping runs at settings.pingMs, separately from the JSON heartbeat
     * that tick() sends.
     */
    private val http = client.newBuilder().pingInterval(settings.pingMs, TimeUnit.MILLISECONDS).build()
    /**
     * Guards all the mutable fields below; listener calls are made only after it is released.
     */
    private val lock = Any()
    private val backoff = Backoff(settings.backoffMinMs, settings.backoffMaxMs)
    private val heartbeat = Every(settings.heartbeatMs)

    private var cfg: ServerConfig? = null
    private var helloJson = ""
    private var stopped = true
    private var ws: WebSocket? = null

    /** Bumped on every connect/close so callbacks from an older socket are ignored. */
    private var generation = 0L
    /**
     * Set once onOpen is accepted for the current socket; closeCurrent uses it to choose a normal
     * close over cancel.
     */
    private var opened = false
    private var connectedAtMs = 0L
    /**
     * Elapsed-clock time before which tick() will not reconnect; it is set from backoff after a
     * failed or lost connection.
     */
    private var nextConnectAtMs = 0L
    private var publishing = false
    private var reported = false

    /**
     * Volatile so isConnected can be read without the lock; it turns true only after the hello,
     * the drained queue and the snapshot have been handed to the socket.
     */
    @Volatile
    private var connected = false

    @Volatile
    private var authRejected = false

    val isConnected: Boolean get() = connected
    val authFailed: Boolean get() = authRejected

    /**
     * When the outbox rejects the config, this acts like stop(). publish() runs after the lock is
     * released, so the listener hears "disconnected" when a connected socket is replaced.
     */
    fun start(cfg: ServerConfig, helloJson: String) {
        if (!outbox.acceptsConfig(cfg)) {
            stop()
            return
        }
        synchronized(lock) {
            closeCurrent()
            this.cfg = cfg
            this.helloJson = helloJson
            stopped = false
            backoff.reset()
            connect(cfg)
        }
        publish()
    }

    fun stop() {
        synchronized(lock) {
            stopped = true
            closeCurrent()
        }
        publish()
    }

    /**
     * Must be called periodically. A socket still in its handshake leaves ws non-null, which stops
     * a second connect from starting.
     */
    fun tick() {
        synchronized(lock) {
            val c = cfg
            if (stopped || c == null) return
            val now = clock.elapsedMs()
            if (connected) {
                val w = ws ?: return
                if (heartbeat.due(now)) {
                    try {
                        w.send(ProtocolJson.heartbeat())
                    } catch (e: Exception) {
                        log.warn("heartbeat failed", e)
                    }
                }
            } else if (ws == null && now >= nextConnectAtMs) {
                connect(c)
            }
        }
    }

    /**
     * A message is written to the outbox, stamped with wall time, when the socket is not
     * connected, when send returns false or when send throws. Messages sent while a socket is open
     * but not yet connected are also queued; the second drain in handleOpen sends them.
     */
    override fun sendOrQueue(json: String) {
        synchronized(lock) {
            val w = ws
            if (connected && w != null) {
                try {
                    if (w.send(json)) return
                } catch (e: Exception) {
                    log.warn("socket send failed", e)
                }
            }
            try {
                outbox.enqueue(QueueChannel.SOCKET, json, clock.wallMs())
            } catch (e: Exception) {
                log.warn("socket queue write failed", e)
            }
        }
    }

    @Throws(JSONException::class)
    fun ack(opId: String, ok: Boolean, error: String? = null) {
        sendOrQueue(ProtocolJson.ack(opId, ok, error))
    }

    /**
     * Callers hold the lock. Only a synchronous failure schedules a retry here; failures that
     * happen later arrive through onFailure.
     */
    private fun connect(c: ServerConfig) {
        generation += 1
        val gen = generation
        opened = false
        try {
            val request = Request.Builder()
                .url(c.wsUrl())
                .header("Authorization", "Bearer ${c.token}")
                .build()
            ws = http.newWebSocket(request, Callbacks(gen))
        } catch (e: Exception) {
            log.warn("socket connect failed", e)
            ws = null
            nextConnectAtMs = clock.elapsedMs() + backoff.next()
        }
    }

    /**
     * The generation is bumped first, so every callback from the old socket fails isCurrent. A
     * handshake that never finished is cancelled rather than closed with code 1000.
     */
    private fun closeCurrent() {
        generation += 1
        val w = ws
        val wasOpen = opened
        ws = null
        opened = false
        connected = false
        if (w == null) return
        try {
            if (wasOpen) w.close(1000, null) else w.cancel()
        } catch (e: Exception) {
            log.warn("socket close failed", e)
        }
    }

    /**
     * Both checks are needed, because ws is cleared on disconnect while the generation stays the
     * same.
     */
    private fun isCurrent(gen: Long, webSocket: WebSocket): Boolean =
        gen == generation && ws === webSocket

    /** Sends queued items in batches until the queue is empty or a send is refused. */
    private fun drain(webSocket: WebSocket) {
        // Items leave the queue only after send accepted them, and the loop repeats only while
        // every peeked item was sent. With 100 peeked and 60 accepted, those 60 are deleted and
        // draining stops. A failed delete leaves the sent items to be peeked again.
        do {
            val items = try {
                outbox.peek(QueueChannel.SOCKET, DRAIN_BATCH)
            } catch (e: Exception) {
                log.warn("socket queue read failed", e)
                return
            }
            if (items.isEmpty()) return
            val sentIds = ArrayList<Long>(items.size)
            for (item in items) {
                if (!webSocket.send(item.body)) break
                sentIds.add(item.id)
            }
            if (sentIds.isNotEmpty()) {
                try {
                    outbox.delete(sentIds)
                } catch (e: Exception) {
                    log.warn("socket queue delete failed", e)
                    return
                }
            }
        } while (sentIds.size >= items.size)
    }

    /**
     * The lock is released between steps, so each step checks isCurrent again. The hello must go
     * before the queued items. Any exception cancels this socket.
     */
    private fun handleOpen(gen: Long, webSocket: WebSocket) {
        try {
            val hello = synchronized(lock) {
                if (!isCurrent(gen, webSocket)) return
                opened = true
                helloJson
            }
            webSocket.send(hello)
            synchronized(lock) {
                if (!isCurrent(gen, webSocket)) return
                drain(webSocket)
            }
            val snapshot = try {
                listener.snapshot()
            } catch (e: Exception) {
                log.warn("snapshot failed", e)
                null
            }
            if (snapshot != null) webSocket.send(snapshot)
            synchronized(lock) {
                if (!isCurrent(gen, webSocket)) return
                connected = true
                connectedAtMs = clock.elapsedMs()
                authRejected = false
                heartbeat.reset(connectedAtMs)
                // This catches messages that sendOrQueue queued while the first drain and the
                // snapshot were running.
                drain(webSocket)
            }
            log.info("socket connected")
            publish()
        } catch (e: Exception) {
            log.warn("socket open handling failed", e)
            webSocket.cancel()
        }
    }

    /**
     * Only the staleness check holds the lock; parsing and listener calls run without it. Parse
     * errors and failed acks are only logged.
     */
    private fun handleMessage(gen: Long, webSocket: WebSocket, text: String) {
        synchronized(lock) {
            if (!isCurrent(gen, webSocket)) return
        }
        try {
            when (val m = ProtocolJson.parseIncoming(text)) {
                is Incoming.Push -> {
                    // Push kinds other than these two are refused with an "unsupported" ack.
                    if (m.kind != "notification" && m.kind != "vibration") {
                        ack(m.opId, false, "unsupported")
                    } else {
                        deliver(m)
                    }
                }
                Incoming.CalendarChanged -> listener.onCalendarChanged()
                is Incoming.ConfigDesired -> deliverConfig(m)
                is Incoming.Error -> log.warn("server error: ref_type=${m.refType} message=${m.message}")
                is Incoming.Unknown -> log.info("ignored message: type=${m.type}")
            }
        } catch (e: Exception) {
            log.warn("message handling failed", e)
        }
    }

    /**
     * A failed delivery is acked through sendOrQueue, so the ack is queued if the socket is down.
     */
    @Throws(JSONException::class)
    private fun deliver(push: Incoming.Push) {
        try {
            listener.onPush(push)
        } catch (e: Exception) {
            log.warn("push handling failed", e)
            ack(push.opId, false, "internal error")
        }
    }

    @Throws(JSONException::class)
    private fun deliverConfig(config: Incoming.ConfigDesired) {
        try {
            // The listener's default returns false, which produces this refusal.
            if (!listener.onConfigDesired(config)) {
                ack(config.opId, false, "collection config not supported yet")
            }
        } catch (e: Exception) {
            log.warn("config handling failed", e)
            ack(config.opId, false, "internal error")
        }
    }

    /**
     * The server has begun a close. The reply is a normal close, and the socket is treated as
     * disconnected at once; the later onClosed then finds ws cleared and is ignored.
     */
    private fun handleClosing(gen: Long, webSocket: WebSocket) {
        val current = synchronized(lock) { isCurrent(gen, webSocket) }
        if (!current) return
        try {
            webSocket.close(1000, null)
        } catch (e: Exception) {
            log.warn("socket close failed", e)
        }
        handleDisconnect(gen, webSocket, null, null)
    }

    private fun handleDisconnect(gen: Long, webSocket: WebSocket, handshakeCode: Int?, t: Throwable?) {
        synchronized(lock) {
            if (!isCurrent(gen, webSocket)) return
            val now = clock.elapsedMs()
            // Example: connected at 10_000 and dropped at 70_000 gives 60_000. If that reaches
            // stableSessionMs, backoff is reset before the next delay is drawn. A handshake that
            // never completed counts as 0.
            val sessionMs = if (connected) now - connectedAtMs else 0L
            ws = null
            opened = false
            connected = false
            if (sessionMs >= settings.stableSessionMs) backoff.reset()
            // A handshake rejected with 401 or 403 sets authFailed and moves backoff to its
            // maximum before the delay is drawn.
            if (handshakeCode == 401 || handshakeCode == 403) {
                authRejected = true
                backoff.toMax()
            }
            val wait = backoff.next()
            nextConnectAtMs = now + wait
            val cause = when {
                handshakeCode != null -> "handshake HTTP $handshakeCode"
                t != null -> t.javaClass.simpleName
                else -> "closed"
            }
            log.info("socket disconnected ($cause), session ${sessionMs}ms, retry in ${wait}ms")
        }
        publish()
    }

    /** Reports connection changes to the listener outside the lock, one caller at a time. */
    private fun publish() {
        synchronized(lock) {
            if (publishing) return
            publishing = true
        }
        while (true) {
            val target = synchronized(lock) {
                if (connected == reported) {
                    publishing = false
                    null
                } else {
                    reported = connected
                    connected
                }
            } ?: return
            try {
                listener.onConnectionChanged(target)
            } catch (e: Exception) {
                log.warn("onConnectionChanged failed", e)
            }
        }
    }

    /**
     * One instance per socket, created with that socket's generation.
     */
    private inner class Callbacks(private val gen: Long) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            handleOpen(gen, webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            handleMessage(gen, webSocket, text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            handleClosing(gen, webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            handleDisconnect(gen, webSocket, null, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            handleDisconnect(gen, webSocket, response?.code, t)
        }
    }

    private companion object {
        const val DRAIN_BATCH = 100
    }
}
