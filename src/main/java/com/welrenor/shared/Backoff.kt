/*
 * Synchronized doubling delay: with defaults, next yields 1000, 2000, 4000 … 32000, then 60000
 * until reset or toMax.
 */
package com.welrenor.shared

class Backoff(private val minMs: Long = 1000, private val maxMs: Long = 60000) {
    private var current = minMs

    @Synchronized
    fun next(): Long {
        val cur = current
        current = (current * 2).coerceAtMost(maxMs)
        return cur
    }

    @Synchronized fun reset() { current = minMs }

    @Synchronized fun toMax() { current = maxMs }
}
