/*
 * Shows a reminder passed in the launching intent's extras: title, local time, body and a close
 * button, then cancels the matching notification. It renders only when the fingerprint of the
 * stored configuration equals the intent's "account" extra; otherwise the activity finishes
 * without showing anything.
 */
package com.welrenor.mobile.ui

import android.app.Activity
import android.app.NotificationManager
import android.os.Bundle
import com.welrenor.mobile.PhoneApp
import com.welrenor.mobile.R
import com.welrenor.mobile.ReminderNotifications
import com.welrenor.mobile.island.AgentControlNotifications
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class ReminderActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies when the window is created.
        setTheme(R.style.DashboardTheme)
        super.onCreate(savedInstanceState)
        val current = PhoneApp.of(this).configStore.load()
        val currentAccount = current?.let(AgentControlNotifications::fingerprint)
        // No stored configuration, or a reminder for another account, closes the activity at once.
        if (currentAccount == null || currentAccount != intent.getStringExtra("account")) {
            finish()
            return
        }
        val page = Ui.page(this, "")
        page.column.addView(Ui.text(this, intent.getStringExtra("title").orEmpty(), 22f, bold = true), Ui.row(this, 12))
        // A missing or unparseable remind_at gives null, and the time row is left out.
        val localTime = runCatching { Instant.parse(intent.getStringExtra("remind_at")).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("")) }.getOrNull()
        if (localTime != null) page.column.addView(Ui.text(this, "" + localTime, 14f), Ui.row(this, 12))
        // A missing or blank body adds no row.
        intent.getStringExtra("body")?.takeIf { it.isNotBlank() }?.let {
            page.column.addView(Ui.text(this, it, 17f), Ui.row(this, 20))
        }
        page.column.addView(Ui.button(this, "") { finish() }, Ui.row(this, 24))
        setContentView(page.scroll)
        // The notification is cancelled by its tag together with ReminderNotifications.ID, so only
        // a reminder carrying a tag is cleared.
        intent.getStringExtra("notification_tag")?.let {
            getSystemService(NotificationManager::class.java).cancel(it, ReminderNotifications.ID)
        }
    }
}
