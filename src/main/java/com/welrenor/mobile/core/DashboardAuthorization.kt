/*
 * Tracks which dashboard data areas the client may show and whether its token has been rejected,
 * as an immutable value whose revision rises only when something actually changes. Request
 * outcomes are folded in through update, the state round-trips through json and parse, and cached
 * payloads pass through trim so that blocked areas are blanked and the payload records the
 * revision it was trimmed under. Field names map onto area names through area, and completeWeek
 * checks that cached daily rows cover a full seven-day week.
 */
package com.welrenor.mobile.core

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Blocked dashboard areas and token validity, versioned by revision. */
data class DashboardAuthorization(
    val revision: Long = 0,
    val invalid: Boolean = false,
    val blocked: Set<String> = emptySet(),
) {
    /**
     * Folds one round of results into a new state. A rejection blocks every area and marks the
     * token invalid. Otherwise areas that succeeded are unblocked and forbidden ones are added, so
     * an area that both succeeded and was forbidden ends up blocked. Invalid stays set until an
     * authenticated round clears it. Example: blocked {health}, successes {health} and forbidden
     * {units} give {units} at revision + 1.
     */
    fun update(
        authenticated: Boolean,
        successes: Set<String>,
        forbidden: Set<String>,
        rejected: Boolean,
    ): DashboardAuthorization {
        val nextBlocked = when {
            rejected -> ALL
            else -> (blocked - successes) + forbidden
        }
        val nextInvalid = rejected || (invalid && !authenticated)
        // Returning the same instance when nothing changed means the revision counts only real
        // changes.
        return if (nextBlocked == blocked && nextInvalid == invalid) {
            this
        } else {
            DashboardAuthorization(
                revision = revision + 1,
                invalid = nextInvalid,
                blocked = nextBlocked,
            )
        }
    }

    fun json(): JSONObject {
        return JSONObject()
            .put("revision", revision)
            .put("invalid", invalid)
            .put("blocked", JSONArray(blocked.toList()))
    }

    fun trim(data: JSONObject): JSONObject {
        // An invalid token hides every area, whatever the blocked set holds.
        val areas = if (invalid) ALL else blocked
        // This is read before the snapshot slot may be nulled, so later removals edit the object
        // that was originally in data.
        val snapshot = data.optJSONObject("snapshot")
        if ("snapshot" in areas) {
            data.put("snapshot", JSONObject.NULL)
        }
        if ("states" in areas) {
            data.put("states", JSONArray())
                .put("stateDaily", JSONArray())
                .put("stateOutlook", JSONObject.NULL)
            snapshot?.remove("state")
        }
        if ("health" in areas) {
            data.put("health", JSONArray())
            snapshot?.remove("health")
        }
        if ("schedule" in areas) {
            data.put("events", JSONArray()).put("calendars", JSONArray())
            snapshot?.remove("schedule")
        }
        if ("units" in areas) {
            data.put("units", JSONArray())
        }
        if ("connectors" in areas) {
            data.put("connectors", JSONArray())
            snapshot?.remove("authorizations")
        }
        // Data is modified in place, stamped with this revision, and returned.
        return data.put("cacheAuthRevision", revision)
    }

    companion object {
        val ALL: Set<String> = setOf(
            "snapshot",
            "states",
            "health",
            "schedule",
            "units",
            "connectors",
        )

        /**
         * Maps a payload field name to the area that governs it. Names that are not listed come
         * back unchanged, so they match an area only if they already are one.
         */
        fun area(field: String): String {
            return when (field) {
                "state", "stateDaily", "stateOutlook", "state_daily" -> "states"
                "events", "calendars", "schedule" -> "schedule"
                else -> field
            }
        }

        /**
         * Missing fields default to revision 0, a valid token and nothing blocked, and names
         * outside ALL are dropped.
         */
        fun parse(json: JSONObject): DashboardAuthorization {
            val array = json.optJSONArray("blocked") ?: JSONArray()
            return DashboardAuthorization(
                revision = json.optLong("revision"),
                invalid = json.optBoolean("invalid"),
                blocked = (0 until array.length())
                    .map { array.getString(it) }
                    .filter { it in ALL }
                    .toSet(),
            )
        }

        /**
         * Returns true only if each metric in DashboardDaily.algorithms has a row with its
         * expected algorithm and a count for date and each of the six days before it. A missing
         * stateDaily array or an unparsable date gives false.
         */
        fun completeWeek(data: JSONObject, date: String): Boolean {
            val daily = data.optJSONArray("stateDaily") ?: return false
            // "metric:day" pairs that have a counted row with the expected algorithm.
            val complete = mutableSetOf<String>()
            for (index in 0 until daily.length()) {
                val row = daily.optJSONObject(index)
                val metric = row?.optString("metric")
                if (
                    row != null && row.optString("algorithm") == DashboardDaily.algorithms[metric]
                        && row.has("count")
                ) {
                    complete += "$metric:${row.optString("day")}"
                }
            }
            val day = try {
                LocalDate.parse(date)
            } catch (_: Exception) {
                return false
            }
            return DashboardDaily.algorithms.keys.all { metric ->
                (0L..6L).all { "$metric:${day.minusDays(it)}" in complete }
            }
        }
    }
}
