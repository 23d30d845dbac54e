/*
 * Stores chart haptics preferences (enabled, strength, interval) in a private SharedPreferences
 * file. load() and save() both pass values through Data.normalized(), so unknown strengths or
 * intervals fall back to "standard" and 200 on read and are never written, and toJson() emits the
 * same normalized values.
 */
package com.welrenor.mobile.ui

import android.content.Context
import org.json.JSONObject

class ChartHapticsSettings(context: Context) {
    /**
     * Uses the application context when there is one, so the preferences object does not hold on
     * to an Activity.
     */
    private val prefs = (context.applicationContext ?: context)
        .getSharedPreferences("chart_haptics", Context.MODE_PRIVATE)

    fun load(): Data {
        val values = prefs.all
        // A missing key, or one stored with another type, falls back to the default through the
        // safe cast.
        val enabled = values["enabled"] as? Boolean ?: true
        val strength = values["strength"] as? String ?: "standard"
        val interval = values["interval_ms"] as? Int ?: 200
        return Data(enabled, strength, interval).normalized()
    }

    fun save(data: Data): Data {
        val normalized = data.normalized()
        prefs.edit()
            .putBoolean("enabled", normalized.enabled)
            .putString("strength", normalized.strength)
            .putInt("interval_ms", normalized.intervalMs)
            .apply()
        return normalized
    }

    data class Data(
        val enabled: Boolean = true,
        val strength: String = "standard",
        val intervalMs: Int = 200,
    ) {
        /**
         * Example: intervalMs 150 is not in INTERVALS, so it becomes 200; strength "Strong" fails
         * the case-sensitive set lookup and becomes "standard"; enabled is kept unchanged.
         */
        fun normalized(): Data = copy(
            strength = strength.takeIf { it in STRENGTHS } ?: "standard",
            intervalMs = intervalMs.takeIf { it in INTERVALS } ?: 200,
        )

        fun toJson(): JSONObject {
            val normalized = normalized()
            return JSONObject()
                .put("enabled", normalized.enabled)
                .put("strength", normalized.strength)
                .put("intervalMs", normalized.intervalMs)
        }
    }

    companion object {
        private val STRENGTHS = setOf("light", "standard", "strong")
        private val INTERVALS = setOf(120, 200, 400)
    }
}
