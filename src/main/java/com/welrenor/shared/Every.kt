/*
 * Elapsed-time interval timer: the first due() call only arms it and returns immediate. Later
 * calls return true once the interval has passed, rescheduling from that call's time rather than
 * from the missed deadline.
 */
package com.welrenor.shared

class Every(private val intervalMs: Long, private val immediate: Boolean = false) {
    private var nextMs: Long? = null

    fun due(nowElapsedMs: Long): Boolean {
        val next = nextMs
        if (next == null) {
            nextMs = nowElapsedMs + intervalMs
            return immediate
        }
        if (nowElapsedMs >= next) {
            nextMs = nowElapsedMs + intervalMs
            return true
        }
        return false
    }

    fun reset(nowElapsedMs: Long) {
        nextMs = nowElapsedMs + intervalMs
    }
}
