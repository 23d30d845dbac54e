package com.welrenor.mobile.platform

import android.content.Context
import com.welrenor.shared.Log
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Logs to logcat and to `files/app.log`. Past [MAX_BYTES] the file moves to `app.log.1`
 * (replacing the older one), so at most two files are kept. Warnings are always written; info
 * lines only while the verbose setting is on, read on each call so a change applies at once.
 */
class FileLog(context: Context) : Log {
    private val config = ConfigStore(context)
    private val file = File(context.filesDir, "app.log")
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    override fun info(msg: String) {
        if (!config.verbose) return
        android.util.Log.i(TAG, msg)
        append("I", msg)
    }

    override fun warn(msg: String, e: Throwable?) {
        android.util.Log.w(TAG, msg, e)
        append("W", if (e == null) msg else "$msg\n${e.stackTraceToString()}")
    }

    @Synchronized
    private fun append(level: String, text: String) {
        // A failing log file must never break the caller; logcat already has the line.
        try {
            if (file.length() > MAX_BYTES) file.renameTo(File(file.path + ".1"))
            file.appendText("${LocalDateTime.now().format(stamp)} $level $text\n")
        } catch (e: Exception) {
            android.util.Log.w(TAG, "log file write failed", e)
        }
    }

    private companion object {
        const val TAG = "Welrenor"
        const val MAX_BYTES = 512L * 1024
    }
}
