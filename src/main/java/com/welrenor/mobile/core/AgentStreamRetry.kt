/*
 * A connection that lasted 30 seconds resets backoff.
 */
package com.welrenor.mobile.core

object AgentStreamRetry {
    fun failureCount(attemptFailures: Int, connectedMillis: Long): Int {
        return if (connectedMillis >= 30_000L) 1 else attemptFailures.coerceAtLeast(1)
    }

    /**
     * Doubles from 1 second: 3 failures give 4s, and 6 or more give 30s.
     */
    fun delaySeconds(failures: Int): Long =
        minOf(30L, 1L shl (failures - 1).coerceIn(0, 5))
}
