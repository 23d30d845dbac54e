/*
 * Wall time equals now minus the uptime elapsed since the event.
 */
package com.welrenor.mobile.core

internal fun uptimeEventWallMs(
    eventUptimeMs: Long,
    nowWallMs: Long,
    nowUptimeMs: Long,
): Long = nowWallMs - (nowUptimeMs - eventUptimeMs)
