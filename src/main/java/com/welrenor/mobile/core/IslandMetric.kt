package com.welrenor.mobile.core

import java.time.Instant
import kotlin.math.roundToInt

/**
 * One state metric as the island shows it. value is a 0–100 score, null when the metric has no
 * usable row; at is that row's own time.
 */
data class IslandMetric(
    val metric: String,
    val label: String,
    val shortLabel: String,
    val value: Double?,
    val at: Instant?,
) {
    /** The score rounded to a whole number, e.g. 72.5 gives "73"; a missing value shows "—". */
    val reading: String
        get() = value?.roundToInt()?.toString() ?: "—"
}
