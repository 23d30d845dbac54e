package com.welrenor.shared

/** Socket timing settings. */
data class SocketSettings(
    val heartbeatMs: Long = 30_000,
    val pingMs: Long = 60_000,
    val backoffMinMs: Long = 1_000,
    val backoffMaxMs: Long = 60_000,
    val stableSessionMs: Long = 30_000,
)
