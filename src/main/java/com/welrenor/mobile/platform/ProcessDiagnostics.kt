package com.welrenor.mobile.platform

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import com.welrenor.shared.Log
import java.time.Instant

/** Writes the reasons earlier runs of this app ended to the log, each exit once. */
object ProcessDiagnostics {
    private const val PREFS = "process-diagnostics"
    private const val KEY_LAST = "last_exit_ms"
    private const val MAX_EXITS = 16

    fun logPreviousExits(context: Context, log: Log) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getLong(KEY_LAST, 0)
        val exits = context.getSystemService(ActivityManager::class.java)
            .getHistoricalProcessExitReasons(context.packageName, 0, MAX_EXITS)
            .filter { it.timestamp > last }
        if (exits.isEmpty()) return
        // The system lists the newest first; log in the order they happened.
        for (exit in exits.sortedBy { it.timestamp }) {
            val line = "previous exit at ${Instant.ofEpochMilli(exit.timestamp)}: ${exit.processName} pid=${exit.pid} " +
                "reason=${exit.reason} status=${exit.status} importance=${exit.importance} " +
                "pss=${exit.pss}kB rss=${exit.rss}kB ${exit.description.orEmpty()}"
            if (exit.reason in ABNORMAL) log.warn(line) else log.info(line)
        }
        prefs.edit().putLong(KEY_LAST, exits.maxOf { it.timestamp }).apply()
    }

    /** Exits that point at a fault rather than the user or the system reclaiming memory. */
    private val ABNORMAL = setOf(
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_ANR,
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
    )
}
