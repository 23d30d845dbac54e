package com.welrenor.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator

import com.welrenor.mobile.ui.MainActivity
import com.welrenor.shared.Incoming

/** Notification affordances of the phone: the collection Service's foreground notification, and
 *  notifications for incoming pushes. Two channels: a quiet service card plus one high-importance
 *  channel for pushes. */
class Notifier(private val context: Context) {

    /**
     * Resolved once; every notify and cancel in this class goes through it.
     */
    private val manager = context.getSystemService(NotificationManager::class.java)

    /**
     * Also creates the reminder channel, so all three exist before any notification is posted.
     */
    fun createChannels() {
        val service = NotificationChannel(
            CHANNEL_SERVICE,
            context.getString(R.string.channel_service),
            NotificationManager.IMPORTANCE_LOW,  // quiet: sits in the list, never interrupts
        )
        val push = NotificationChannel(
            CHANNEL_PUSH,
            context.getString(R.string.channel_push),
            NotificationManager.IMPORTANCE_HIGH,  // heads-up
        ).apply {
            enableVibration(true)
            vibrationPattern = PUSH_VIBRATION_PATTERN
            // Passing null turns off the channel's sound; alerts on this channel come only from
            // vibration.
            setSound(null, null)                   // vibrate only
        }
        // Creating an existing channel again does not reset sound or vibration the user changed.
        manager.createNotificationChannels(listOf(service, push))
        PhoneApp.of(context).reminderNotifications.createChannel()
    }

    /** The collection Service's ongoing foreground notification; updateForeground() replaces it in
     *  place. The content intent opens MainActivity. */
    fun foreground(text: String): Notification =
        Notification.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(mainIntent(0))
            .build()

    /**
     * Same FOREGROUND_ID, so this replaces the card; setOnlyAlertOnce keeps updates silent.
     */
    fun updateForeground(text: String) = manager.notify(FOREGROUND_ID, foreground(text))

    /** A push arrived: show it as a notification. Reminders are handed to [ReminderNotifications].
     *  The `opId` seeds the notification id, so the same op shown twice updates one notification
     *  instead of stacking. Throws when the notification cannot be shown:
     *   • notifications are disabled for the app (`areNotificationsEnabled()` is false);
     *   • the push carries no `notification`. */
    fun showNotification(push: Incoming.Push) {
        // Runs before reminders are routed, so reminders also throw IllegalStateException when
        // notifications are disabled.
        check(manager.areNotificationsEnabled()) { "notifications disabled" }
        // Throws IllegalArgumentException on a push without a notification.
        val n = requireNotNull(push.notification) { "notification has no title" }
        if (n.category == "reminder") {
            PhoneApp.of(context).reminderNotifications.show(push)
            return
        }
        val notification = Notification.Builder(context, CHANNEL_PUSH)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(n.title)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(mainIntent(push.opId.hashCode()))
        // Empty or null body: title only, no expanded text.
        if (!n.body.isNullOrEmpty()) {
            notification.setContentText(n.body).setStyle(Notification.BigTextStyle().bigText(n.body))
        }
        manager.notify(notificationId(push.opId), notification.build())
    }

    /** A short one-shot vibration, attributed as notification usage. */
    fun vibrate(ms: Long) {
        // No vibrator service or no hardware: do nothing, no error.
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        if (!vibrator.hasVibrator()) return
        vibrator.vibrate(
            VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE),
            VibrationAttributes.createForUsage(VibrationAttributes.USAGE_NOTIFICATION),
        )
    }

    /** Keeps ids 1..5 free for fixed notifications (1 = foreground, 5 = reminders) by stepping
     *  push ids that hash into that range out of it. */
    private fun notificationId(opId: String): Int =
        opId.hashCode().let { if (it in 1..5) it + 5 else it }

    private fun mainIntent(requestCode: Int): PendingIntent {
        val fresh = Intent(context, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        return PendingIntent.getActivity(
            context, requestCode, fresh,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    companion object {
        const val FOREGROUND_ID = 1
        private const val CHANNEL_SERVICE = "service"
        private const val CHANNEL_PUSH = "push"

        /** No delay, then one 300 ms pulse. */
        private val PUSH_VIBRATION_PATTERN = longArrayOf(0, 300)
    }
}
