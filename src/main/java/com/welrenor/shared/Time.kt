package com.welrenor.shared

/**
 * Converts a SensorEvent timestamp to epoch ms. The timestamp is nanoseconds
 * since boot — the wrong epoch and the wrong units — so it must be anchored:
 * sensorWall(t) = wallNow - elapsedNow + t / 1_000_000.
 */
fun sensorEventWallMs(eventTimestampNs: Long, clock: Clock): Long =
    clock.wallMs() - clock.elapsedMs() + eventTimestampNs / 1_000_000
