package com.welrenor.shared

/** Sends a JSON message over the socket or queues it. */
interface SocketSink {
    /**
     * Sends now or holds the message. Callers get no result either way.
     */
    fun sendOrQueue(json: String)
}
