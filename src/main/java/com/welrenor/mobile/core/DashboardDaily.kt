/*
 * Reduces raw metric rows to one daily point per metric and algorithm, and combines such points.
 * summarize keeps one row per identity, chosen by computed_at, and records the average, count, min
 * and max of the finite numeric values. merge rebuilds each side's sum from its average times its
 * count, so points combine without the original rows. series lists every pair in algorithms plus a
 * second stress algorithm.
 */
package com.welrenor.mobile.core

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object DashboardDaily {
    /**
     * linkedMapOf keeps insertion order, and DashboardAuthorization.completeWeek requires rows for
     * every key here.
     */
    val algorithms = linkedMapOf(
        "focus" to "continuity",
        "load" to "carried-pending",
        "energy" to "daily-energy",
        "mood_valence" to "self-report",
        "stress" to "",
        "interruption_cost" to "hicm",
    )
    val series: List<Pair<String, String>> = algorithms.entries
        .map { it.key to it.value }
        .plus("stress" to "personal-stress")

    fun summarize(
        rows: JSONArray,
        metric: String,
        algorithm: String,
        day: String,
        start: Instant,
    ): JSONObject {
        // Keep only the newest matching row per source device and key.
        val latest = HashMap<String, JSONObject>()
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            if (
                row.optString("metric") != metric || row.optString("algorithm") != algorithm
            ) {
                continue
            }
            val identity = "${row.optString("source_device_id")}|${row.optString("")}"
            // The first row for an identity is always stored, and a later one replaces it only
            // when newer returns true.
            if (latest[identity]?.let { newer(row, it) } ?: true) {
                latest[identity] = row
            }
        }
        var count = 0L
        var sum = 0.0
        var min = Double.POSITIVE_INFINITY
        var max = Double.NEGATIVE_INFINITY
        // Rows whose value is not a Number are skipped and do not add to count.
        latest.values.forEach { row ->
            val value = row.opt("value") as? Number ?: return@forEach
            if (!value.toDouble().isFinite()) return@forEach // Skip non-finite values.
            val finite = value.toDouble()
            count += 1
            sum += finite
            min = minOf(min, finite)
            max = maxOf(max, finite)
        }
        // With no usable rows the point has count 0 and null value, min and max.
        return point(metric, algorithm, day, start.toString(), count, sum, min, max)
    }

    fun merge(left: JSONObject, right: JSONObject): JSONObject {
        val countLeft = left.optLong("count")
        val countRight = right.optLong("count")
        val count = countLeft + countRight
        // Each side adds average times count, and a side with count 0 adds nothing and has none of
        // its value, min or max read. Example: left averages 4 over 2 rows and right averages 1
        // over 1 row, giving sum 9, count 3 and average 3.
        val sum =
            (if (countLeft > 0) left.getDouble("value") * countLeft else 0.0) +
                (if (countRight > 0) right.getDouble("value") * countRight else 0.0)
        val min = minOf(
            if (countLeft > 0) left.getDouble("min") else Double.POSITIVE_INFINITY,
            if (countRight > 0) right.getDouble("min") else Double.POSITIVE_INFINITY,
        )
        val max = maxOf(
            if (countLeft > 0) left.getDouble("max") else Double.NEGATIVE_INFINITY,
            if (countRight > 0) right.getDouble("max") else Double.NEGATIVE_INFINITY,
        )
        // Metric, algorithm and day come from left, so only points for the same series and day
        // should be merged.
        return point(
            left.getString("metric"),
            left.getString("algorithm"),
            left.getString("day"),
            left.getString(""),
            count,
            sum,
            min,
            max,
        )
    }

    private fun computedAt(value: JSONObject): Instant {
        return try {
            Instant.parse(value.optString("computed_at", value.optString("")))
        } catch (_: Exception) {
            // A missing or unparsable timestamp sorts as the earliest possible instant, so any
            // parsed timestamp beats it.
            Instant.MIN
        }
    }

    private fun newer(row: JSONObject, previous: JSONObject): Boolean {
        val candidate = computedAt(row)
        val current = computedAt(previous)
        // Equal timestamps fall back to a numeric field where the larger value wins, and on a full
        // tie the row already stored is kept.
        return candidate > current ||
            (candidate == current && row.optLong("") > previous.optLong(""))
    }

    private fun point(
        metric: String,
        algorithm: String,
        day: String,
        start: String,
        count: Long,
        sum: Double,
        min: Double,
        max: Double,
    ): JSONObject {
        return JSONObject()
            .put("metric", metric)
            .put("algorithm", algorithm)
            .put("day", day)
            .put("", start)
            .put("count", count)
            .put("value", if (count > 0) sum / count else JSONObject.NULL)
            .put("min", if (count > 0) min else JSONObject.NULL)
            .put("max", if (count > 0) max else JSONObject.NULL)
    }
}
