package com.welrenor.mobile.island

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import com.welrenor.mobile.PhoneApp
import com.welrenor.mobile.R
import com.welrenor.mobile.core.IslandRead
import com.welrenor.mobile.core.IslandSnapshot
import com.welrenor.mobile.core.StateIslandFeed
import com.welrenor.mobile.ui.MainActivity
import java.time.ZoneId
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The current-state card: one silent ongoing notification with the latest state snapshot, read
 * every few minutes while the setting is on, a config is stored and the collector has called
 * start. Each refresh shows the next slide; the expanded card lists every metric.
 */
class CurrentStateIsland(private val app: PhoneApp) {
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val preferences = app.getSharedPreferences("state_island", Context.MODE_PRIVATE)
    private val feed = StateIslandFeed(app.http)
    @Volatile private var executor: ScheduledThreadPoolExecutor? = null
    private var reshow: ScheduledFuture<*>? = null
    private var running = false
    private var snapshot: IslandSnapshot? = null
    private var issue: String? = null
    private var index = 0
    /** elapsedRealtime until which an agent control card has priority; 0 when none. */
    private var controlDeadline = 0L
    /** True from the moment a control card takes priority until the card is shown again. */
    private var hidden = false

    /** The user's setting, default off. Changing it starts or stops the card once start was called. */
    var enabled: Boolean
        get() = preferences.getBoolean(KEY_ENABLED, false)
        @Synchronized set(value) {
            preferences.edit().putBoolean(KEY_ENABLED, value).apply()
            if (!running) return
            if (value) begin() else halt()
        }

    @Synchronized fun start() {
        running = true
        if (enabled) begin()
    }

    @Synchronized fun stop() {
        running = false
        halt()
    }

    /** The old account's card goes at once; the new account's state is read right away. */
    @Synchronized fun configurationChanged() {
        manager.cancel(ID)
        snapshot = null
        issue = null
        index = 0
        executor?.let { pool -> pool.execute { refresh(pool) } }
    }

    /**
     * Hides the card until elapsedDeadline (elapsedRealtime) and shows it again then; 0 clears.
     * Called on every agent control poll, so the card is only cancelled or re-posted when the
     * hidden state changes.
     */
    @Synchronized fun prioritizeControl(elapsedDeadline: Long) {
        val now = SystemClock.elapsedRealtime()
        controlDeadline = elapsedDeadline
        reshow?.cancel(false)
        reshow = null
        if (now < elapsedDeadline) {
            if (!hidden) manager.cancel(ID)
            hidden = true
            reshow = executor?.schedule({ reveal() }, elapsedDeadline - now, TimeUnit.MILLISECONDS)
        } else if (hidden) reveal()
    }

    /** A re-show left over from a replaced deadline does nothing. */
    @Synchronized private fun reveal() {
        if (SystemClock.elapsedRealtime() < controlDeadline) return
        hidden = false
        post()
    }

    /** Why the card can or cannot show, as a settings string id. */
    @Synchronized fun status(): Int = when {
        !manager.areNotificationsEnabled() -> R.string.settings_state_island_no_notifications
        !build().hasPromotableCharacteristics() -> R.string.settings_state_island_no_promotion
        else -> R.string.settings_state_island_allowed
    }

    /** Idempotent. Cancelled futures leave the queue, as prioritizeControl reschedules often. */
    private fun begin() {
        if (executor != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "当前状态", NotificationManager.IMPORTANCE_LOW).apply {
                description = "常驻显示精力、专注、负荷与打断开销"
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            },
        )
        val pool = ScheduledThreadPoolExecutor(1) { Thread(it, "state-island") }.apply {
            removeOnCancelPolicy = true
        }
        executor = pool
        pool.scheduleWithFixedDelay({ refresh(pool) }, 0, REFRESH_MINUTES, TimeUnit.MINUTES)
        if (hidden) {
            val wait = maxOf(0, controlDeadline - SystemClock.elapsedRealtime())
            reshow = pool.schedule({ reveal() }, wait, TimeUnit.MILLISECONDS)
        }
    }

    private fun halt() {
        executor?.shutdownNow()
        executor = null
        reshow = null
        feed.cancel()
        manager.cancel(ID)
    }

    /**
     * The read runs outside the lock so stop can cancel it. A result from a stopped executor or
     * for a replaced config is dropped.
     */
    private fun refresh(pool: ScheduledThreadPoolExecutor) {
        try {
            val config = app.configStore.load()
            val read = config?.let { feed.read(it) { executor === pool } }
            // Loaded outside this lock, since settings may hold the store's lock while calling in.
            val current = app.configStore.load()
            synchronized(this) {
                if (executor !== pool || current != config) return
                when (read) {
                    null -> {
                        snapshot = null
                        manager.cancel(ID)
                        return
                    }
                    is IslandRead.Available -> {
                        index = if (snapshot == null) 0 else index + 1
                        snapshot = read.snapshot
                        issue = null
                    }
                    is IslandRead.Unavailable -> issue = "状态暂不可用（${read.status}）"
                    IslandRead.Offline -> issue = "无法连接服务器"
                }
                post()
            }
        } catch (error: Exception) {
            app.log.warn("state island refresh failed: ${error.javaClass.simpleName}")
        }
    }

    @Synchronized private fun post() {
        if (executor == null || hidden || (snapshot == null && issue == null)) return
        manager.notify(ID, build())
    }

    private fun build(): Notification {
        val zone = ZoneId.systemDefault()
        val shown = snapshot
        val slide = shown?.slide(index)
        val icon = when (slide?.metric) {
            "energy" -> R.drawable.ic_island_energy
            "focus" -> R.drawable.ic_island_focus
            "load" -> R.drawable.ic_island_load
            "interruption_cost" -> R.drawable.ic_island_interruption
            else -> R.drawable.ic_state_island
        }
        val text = issue ?: shown?.dataTime(zone).orEmpty()
        val open = PendingIntent.getActivity(
            app,
            ID,
            Intent(app, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(app, CHANNEL)
            .setSmallIcon(icon)
            .setContentTitle(slide?.let { "${it.label} ${it.reading}" } ?: "当前状态")
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(
                listOfNotNull(issue, shown?.detail(zone), shown?.dataTime(zone)).joinToString("\n"),
            ))
            .setShortCriticalText(slide?.reading)
            // Notification.EXTRA_REQUEST_PROMOTED_ONGOING (Android 16).
            .addExtras(Bundle().apply { putBoolean("android.requestPromotedOngoing", true) })
            .setOngoing(true).setOnlyAlertOnce(true).setLocalOnly(true).setShowWhen(false)
            .setCategory(Notification.CATEGORY_STATUS)
            .setContentIntent(open)
            .build()
    }

    companion object {
        private const val CHANNEL = "state_island_v1"
        private const val KEY_ENABLED = "enabled"
        /** Clear of Notifier (1), AgentControlNotifications (3, 4) and ReminderNotifications (5). */
        private const val ID = 2
        private const val REFRESH_MINUTES = 5L
    }
}
