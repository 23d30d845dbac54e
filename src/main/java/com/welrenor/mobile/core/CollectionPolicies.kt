package com.welrenor.mobile.core

import android.content.Context

import com.welrenor.mobile.Status

/** The user's collection pause: until a wall time, kept across restarts in its own preferences file.
 *  A pause whose end has passed counts as no pause. */
class CollectionPolicies {
    @Volatile private var untilMs: Long? = null

    /** Reads the stored pause; safe to call again. */
    @Synchronized fun load(context: Context) {
        untilMs = prefs(context).getLong(KEY_UNTIL, 0L).takeIf { it > System.currentTimeMillis() }
        Status.pausedUntilMs = untilMs
        Status.policiesLoaded = true
    }

    @Synchronized fun pauseUntil(context: Context, untilWallMs: Long) = store(context, untilWallMs)

    @Synchronized fun resume(context: Context) = store(context, null)

    /** The end of the pause, or null when not paused at [nowWallMs]. */
    fun pausedUntil(nowWallMs: Long): Long? = untilMs?.takeIf { it > nowWallMs }

    fun shouldRecord(nowWallMs: Long): Boolean = pausedUntil(nowWallMs) == null

    private fun store(context: Context, until: Long?) {
        prefs(context).edit().apply { if (until == null) remove(KEY_UNTIL) else putLong(KEY_UNTIL, until) }.apply()
        untilMs = until
        Status.pausedUntilMs = until
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private companion object {
        const val PREFS = "collection_policies"
        const val KEY_UNTIL = "paused_until_ms"
    }
}
