package com.welrenor.mobile

import android.app.Application
import android.content.Context
import android.content.Intent

import com.welrenor.mobile.calendar.CalendarSync
import com.welrenor.mobile.core.CollectionPolicies
import com.welrenor.mobile.island.AgentControlNotifications
import com.welrenor.mobile.island.CurrentStateIsland
import com.welrenor.mobile.platform.AndroidClock
import com.welrenor.mobile.platform.ConfigStore
import com.welrenor.mobile.platform.FileLog
import com.welrenor.mobile.platform.ProcessDiagnostics
import com.welrenor.mobile.platform.SqliteOutbox
import com.welrenor.mobile.update.PhoneUpdates
import com.welrenor.shared.Clock
import com.welrenor.shared.Log
import com.welrenor.shared.Outbox

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/** Process-lifetime holder, created once by Android. A Service or BroadcastReceiver can start before
 *  the first Activity, so everything they share (logger, clock, outbox, config store, HTTP client)
 *  lives here rather than in whichever component happens to touch it first. */
class PhoneApp : Application() {

    /**
     * Set in onCreate; reading a field before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var log: Log; private set
    lateinit var clock: Clock; private set
    lateinit var configStore: ConfigStore; private set
    lateinit var outbox: Outbox; private set
    lateinit var http: OkHttpClient; private set

    internal val calendarSync by lazy { CalendarSync(this) }

    val policies = CollectionPolicies()

    val stateIsland by lazy { CurrentStateIsland(this) }

    val agentControls by lazy { AgentControlNotifications(this) }
    /** Immediate, account-scoped delivery for scheduled reminders. */
    val reminderNotifications by lazy { ReminderNotifications(this) }

    internal val updates by lazy { PhoneUpdates(this) }

    override fun onCreate() {
        super.onCreate()
        // Log comes first because ConfigStore is given it.
        log = FileLog(this)
        clock = AndroidClock()
        // Not guarded: if the database can't be opened, the process fails at start.
        outbox = SqliteOutbox(this)
        configStore = ConfigStore(this, log)
        http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        // Called after every lateinit above is assigned, since CalendarSync receives this
        // Application.
        calendarSync.start()

        // Log uncaught exceptions, then hand them on to the previous handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Handlers set earlier in the process are kept; the previous one still runs and ends the
        // process as before.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            log.warn("uncaught exception in ${thread.name}", e)
            // Installed after the setup above, so a failure earlier in onCreate is not logged
            // here.
            previous?.uncaughtException(thread, e)
        }
        // Diagnostics are best effort; a failure here must not stop the app from starting.
        try {
            ProcessDiagnostics.logPreviousExits(this, log)
        } catch (e: Exception) {
            log.warn("read previous process exits failed", e)
        }
    }

    /** Stops collection, reopens the outbox and resets the status mirrors, calendar sync and
     *  account-scoped notifications after an account change. */
    fun resetAccount() {
        // Collection stops before the outbox is replaced.
        stopService(Intent(this, CollectorService::class.java))
        outbox = SqliteOutbox(this)
        Status.connected = false
        Status.recording = false
        Status.authFailed = false
        // Configured only if the store still holds a config after the change.
        Status.configured = configStore.load() != null
        calendarSync.start()
        stateIsland.configurationChanged()
        agentControls.configurationChanged()
        reminderNotifications.configurationChanged()
    }

    companion object {
        /**
         * Throws ClassCastException if the application class is not PhoneApp.
         */
        fun of(context: Context): PhoneApp = context.applicationContext as PhoneApp
    }
}
