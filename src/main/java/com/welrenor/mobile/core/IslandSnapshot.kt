/*
 * Builds a compact status display from an outlook JSON object. fromOutlook keeps, for each of four
 * fixed metrics, the newest component row that has a valid score and a readable time; a metric
 * with no such row keeps a null value and time. A composite entry goes first, then the four
 * metrics. slides and slide rotate through the entries that have values, detail lists every entry,
 * and dataTime sums up the span of observed times.
 */
package com.welrenor.mobile.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 精简状态岛展示模型。快照时间是每个指标自己的 `t`；缺失的指标保持缺失，
 * 绝不能复用其他行的时间。
 */
data class IslandSnapshot(val metrics: List<IslandMetric>) {
    val slides: List<IslandMetric>
        get() = metrics.filter { it.value != null }.ifEmpty { metrics.take(1) }

    /**
     * floorMod wraps any index: with 3 slides, index -1 gives slide 2 and index 4 gives slide 1.
     */
    fun slide(index: Int): IslandMetric = slides[Math.floorMod(index, slides.size)]

    fun detail(zone: ZoneId): String = metrics.joinToString("\n") { metric ->
        "${metric.label}  ${metric.reading}${metric.at?.let { " · ${TIME.format(it.atZone(zone))}" }.orEmpty()}"
    }

    fun dataTime(zone: ZoneId): String {
        val observed = metrics.mapNotNull { it.at }
        val earliest = observed.minOrNull() ?: return "暂无状态记录"
        val latest = observed.maxOrNull()!!
        val first = DATE_TIME.format(earliest.atZone(zone))
        return if (earliest == latest) "记录 $first"
        else {
            // On the same local day only the end time is printed, as in 05/03 09:05–14:30;
            // otherwise the end date is repeated.
            val second = if (earliest.atZone(zone).toLocalDate() == latest.atZone(zone).toLocalDate()) {
                TIME.format(latest.atZone(zone))
            } else {
                DATE_TIME.format(latest.atZone(zone))
            }
            "记录 $first–$second"
        }
    }

    companion object {
        private val TIME = DateTimeFormatter.ofPattern("HH:mm")
        private val DATE_TIME = DateTimeFormatter.ofPattern("MM/dd HH:mm")
        private val DEFINITIONS = listOf(
            Triple("energy", "精力", "精力"),
            Triple("focus", "专注", "专注"),
            Triple("load", "负荷", "负荷"),
            Triple("interruption_cost", "打断开销", "打断")
        )

        @Throws(JSONException::class)
        fun fromOutlook(json: JSONObject, now: Instant = Instant.now()): IslandSnapshot {
            val composite = json.getJSONObject("composite")
            val rows: JSONArray = composite.getJSONArray("components")
            val observed = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
            val metrics = DEFINITIONS.map { (metric, label, shortLabel) ->
                val latest = observed.filter { it.optString("metric") == metric }
                    .mapNotNull { row ->
                        val value = row.score() ?: return@mapNotNull null
                        val timestamp = row.optString("t").toInstantOrNull() ?: return@mapNotNull null
                        // A row stamped more than 60 seconds after now is skipped as being in the
                        // future.
                        if (timestamp.isAfter(now.plusSeconds(60))) return@mapNotNull null
                        IslandMetric(metric, label, shortLabel, value, timestamp)
                    }
                    .maxByOrNull { it.at!! }
                latest ?: IslandMetric(metric, label, shortLabel, null, null)
            }
            val compositeValue = composite.score()
                .takeIf { composite.optString("status") == "available" && metrics.all { it.value != null } }
            val compositeTime = compositeValue?.let {
                metrics.mapNotNull { metric -> metric.at }.maxOrNull()
            }
            return IslandSnapshot(
                listOf(IslandMetric("composite", "综合状态", "综合", compositeValue, compositeTime)) + metrics
            )
        }

        private fun JSONObject.score(): Double? {
            // A non-numeric value gives null; NaN, infinity and scores outside 0 to 100 give null
            // too.
            val raw = opt("value") as? Number ?: return null
            val value = raw.toDouble()
            if (!value.isFinite() || value !in 0.0..100.0) return null
            return value
        }

        private fun String.toInstantOrNull() =
            try { Instant.parse(this) } catch (_: Exception) { null }
    }
}
