/*
 * Each channel has a fixed integer code, and of() throws NoSuchElementException for an unknown
 * code.
 */
package com.welrenor.shared

/** Queue rows per channel. */
enum class QueueChannel(val code: Int) {
    SAMPLE(0),
    SOCKET(1),
    SELF_REPORT(2);

    companion object {
        fun of(code: Int) = entries.first { it.code == code }
    }
}
