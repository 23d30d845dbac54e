/*
 * Source of wall-clock and elapsed time in milliseconds.
 */
package com.welrenor.shared

interface Clock {
    fun wallMs(): Long
    fun elapsedMs(): Long
}
