/*
 * Posts scheduled reminders on their own high-importance channel, keyed per account. show() loads
 * the current account's fingerprint, rebuilds a delivery ledger from the receipts preferences and
 * skips occurrences already alerted. Otherwise it posts the notification built by build() and
 * persists the updated ledger. configurationChanged() cancels posted reminders that belong to a
 * different account. Every reminder shares notification id 5 and is told apart by its tag.
 */
package com.welrenor.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import com.welrenor.mobile.core.AgentAttentionLedger
import com.welrenor.mobile.island.AgentControlNotifications
import com.welrenor.mobile.ui.ReminderActivity
import com.welrenor.shared.Incoming

import java.time.Instant

import org.json.JSONObject

/** Posts LLM-scheduled reminders under a channel independent from general push and agent controls. */
class ReminderNotifications(private val context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)
    /**
     * Each Long entry here is a ledger receipt; show() clears this file and rewrites it with the
     * ledger's snapshot on every successful delivery.
     */
    private val receipts = context.getSharedPreferences("reminder_notification_receipts", Context.MODE_PRIVATE)

    fun createChannel() = manager.createNotificationChannel(channel())

    /**
     * Synchronized because each call reads the receipts, posts and writes them back, so two
     * concurrent deliveries must not both pass the ledger check.
     */
    @Synchronized fun show(push: Incoming.Push) {
        val n = checkNotNull(push.notification) { "reminder has no title" }
        val data = JSONObject(n.dataJson ?: "{}")
        val id = identity(push, data)
        val config = PhoneApp.of(context).configStore.load()
            ?: error("reminder account unavailable")
        val accountFingerprint = checkNotNull(AgentControlNotifications.fingerprint(config)) {
            "reminder account unavailable"
        }
        // The occurrence pairs the reminder identity with its remind_at, so a rescheduled reminder
        // alerts again. For example, reminder_id 42 becomes "42/" followed by the remind_at text.
        val occurrence = "$id/${data.optString("remind_at")}"
        val now = System.currentTimeMillis()
        val ledger = AgentAttentionLedger(
            receipts.all.mapNotNull { (key, value) -> (value as? Long)?.let { key to it } }.toMap()
        )
        // The duplicate check runs before the expiry and enabled checks, so an already-delivered
        // occurrence returns quietly instead of throwing.
        if (!ledger.shouldAlert(accountFingerprint, occurrence, now, Long.MAX_VALUE)) return
        if (data.has("expires_at") && Instant.parse(data.getString("expires_at")).toEpochMilli() <= now)
            error("reminder expired before delivery")
        // Recreating the channel first lets getNotificationChannel below find it even if the user
        // or system removed it.
        createChannel()
        val enabled = manager.areNotificationsEnabled() &&
            manager.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
        check(enabled) { "reminder notifications disabled" }
        manager.notify(tag(accountFingerprint, id), ID, build(push, accountFingerprint))
        // The receipt is recorded only after notify() returns, with an expiry of now plus
        // 172,800,000 ms (two days).
        ledger.record(accountFingerprint, occurrence, now + 2L * 24 * 60 * 60 * 1_000)
        // Uses commit() rather than apply() so a failed write surfaces as an exception instead of
        // being lost.
        receipts.edit().clear().apply {
            ledger.snapshot(now).forEach { (key, rendered) -> putLong(key, rendered) }
        }.let { check(it.commit()) { "reminder delivery receipt could not be saved" } }
    }

    fun configurationChanged() {
        val config = PhoneApp.of(context).configStore.load()
        val accountFingerprint = config?.let { AgentControlNotifications.fingerprint(it) }
        // With no saved config the fingerprint is null, so every reminder carrying an account
        // extra is cancelled.
        manager.activeNotifications
            .filter { it.id == ID && it.notification.extras.getString(AgentControlNotifications.EXTRA_ACCOUNT) != accountFingerprint }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    internal fun build(push: Incoming.Push, account: String): Notification {
        val n = checkNotNull(push.notification) { "reminder has no title" }
        val data = JSONObject(n.dataJson ?: "{}")
        val id = identity(push, data)
        // Request code 0 is shared, but the per-account, per-reminder data URI makes each Intent
        // distinct, so FLAG_UPDATE_CURRENT refreshes only that reminder's extras.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, ReminderActivity::class.java)
                .setData(Uri.parse("welrenor-reminder://$account/$id"))
                .putExtra("account", account)
                .putExtra("title", n.title)
                .putExtra("body", n.body)
                .putExtra("remind_at", data.optString("remind_at"))
                .putExtra("notification_tag", tag(account, id)),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Public version shown on a secure lock screen instead of the title and body, matching
        // VISIBILITY_PRIVATE below.
        val hidden = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("你有一条日程提醒")
            .setContentText("解锁后查看")
            .build()
        return Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(n.title)
            .setContentText(n.body)
            .setStyle(Notification.BigTextStyle().bigText(n.body))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(hidden)
            .setContentIntent(open)
            .setAllowSystemGeneratedContextualActions(false)
            .addExtras(Bundle().apply {
                // configurationChanged() reads this extra to find reminders from another account.
                putString(AgentControlNotifications.EXTRA_ACCOUNT, account)
            })
            .build()
    }

    companion object {
        const val CHANNEL = "scheduled_reminders_v1"
        const val ID = 5

        /**
         * A reminder_id that is zero or negative fails require(); pushes without one fall back to
         * the op id.
         */
        private fun identity(push: Incoming.Push, data: JSONObject): String =
            if (data.has("reminder_id")) data.getLong("reminder_id").also { require(it > 0) }.toString()
            else "push-${push.opId}"

        private fun tag(accountFingerprint: String, id: String) =
            "reminder:$accountFingerprint:$id"

        internal fun channel() =
            NotificationChannel(CHANNEL, "日程提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "AI 为你设置的到期提醒，可调整声音、振动和横幅"
                setSound(
                    Settings.System.DEFAULT_NOTIFICATION_URI,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                // No delay, a 180 ms pulse, a 100 ms pause, then a second 180 ms pulse.
                vibrationPattern = longArrayOf(0, 180, 100, 180)
                enableVibration(true)
                setShowBadge(true)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
    }
}
