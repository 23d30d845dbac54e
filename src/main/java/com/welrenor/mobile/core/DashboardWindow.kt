/*
 * Computes the instant range covering a number of local days that end on a date in a given zone,
 * plus sleepFrom, which starts one day earlier, and offers a midpoint helper for instant ranges.
 */
package com.welrenor.mobile.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class DashboardWindow(val date: LocalDate, val days: Int, val zone: ZoneId) {
    val from: Instant
    val to: Instant
    val sleepFrom: Instant

    init {
        require(days in 1..7) { "days must be between 1 and 7" }
        // Example: days 3 ending on day D spans from the start of D-2 to the start of D+1 in the
        // zone, so a day may last 23 or 25 hours across a DST change.
        from = date.minusDays(days.toLong() - 1).atStartOfDay(zone).toInstant()
        to = date.plusDays(1).atStartOfDay(zone).toInstant()
        sleepFrom = date.minusDays(days.toLong()).atStartOfDay(zone).toInstant()
    }

    companion object {
        fun parse(date: String, days: Int, zone: ZoneId): DashboardWindow =
            DashboardWindow(LocalDate.parse(date), days, zone)

        fun midpoint(from: Instant, to: Instant): Instant? {
            val start = from.toEpochMilli()
            val end = to.toEpochMilli()
            // Ranges under 2 ms, including negative ones, give null, so any midpoint that is
            // returned lies strictly between from and to.
            if (end - start < 2) return null
            // Halfway point, rounded down to the millisecond.
            return Instant.ofEpochMilli(start + (end - start) / 2)
        }
    }
}
