package com.welrenor.mobile

import android.app.KeyguardManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.IBinder
import android.os.PowerManager
import android.text.format.DateUtils

import com.welrenor.mobile.core.AccessibilityRecovery
import com.welrenor.mobile.platform.AccessibilityRepair
import com.welrenor.shared.DeviceSocket
import com.welrenor.shared.DeviceStateTracker
import com.welrenor.shared.Every
import com.welrenor.shared.Incoming
import com.welrenor.shared.ProtocolJson
import com.welrenor.shared.QueueChannel
import com.welrenor.shared.ServerConfig
import com.welrenor.shared.Uploader

import java.text.DateFormat
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/** The foreground collector. While a config is stored it keeps the device socket, device state,
 *  input samples, uploads, accessibility recovery and the agent/state cards running. */
class CollectorService : Service() {
    private val app get() = PhoneApp.of(this)
    private lateinit var notifier: Notifier
    private val tracker = DeviceStateTracker()
    private val uploadEvery = Every(UPLOAD_PERIOD_MS, immediate = true)
    private lateinit var socket: DeviceSocket
    private lateinit var uploader: Uploader
    private lateinit var recovery: AccessibilityRecovery
    /** Non-null once collection has begun; all background work runs on its one thread. */
    private var executor: ScheduledExecutorService? = null
    @Volatile private var config: ServerConfig? = null
    @Volatile private var card: String? = null

    private val listener = object : DeviceSocket.Listener {
        override fun onPush(push: Incoming.Push) {
            try {
                if (push.kind == "vibration") {
                    notifier.vibrate(JSONObject(push.payloadJson).optLong("ms", 300))
                } else {
                    notifier.showNotification(push)
                }
                socket.ack(push.opId, true)
            } catch (e: Exception) {
                app.log.warn("push ${push.kind} failed", e)
                socket.ack(push.opId, false, e.message)
            }
        }

        override fun snapshot(): String? = tracker.snapshot(app.clock.wallMs())

        override fun onCalendarChanged() = app.calendarSync.request()

        override fun onConnectionChanged(connected: Boolean) {
            Status.connected = connected
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val now = app.clock.wallMs()
            val json = when (intent.action) {
                Intent.ACTION_BATTERY_CHANGED -> {
                    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                    tracker.change(
                        now,
                        batteryPct = if (level >= 0 && scale > 0) level * 100 / scale else null,
                        charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0,
                    )
                }
                Intent.ACTION_SCREEN_ON -> tracker.change(now, screenOn = true)
                Intent.ACTION_SCREEN_OFF -> tracker.change(now, screenOn = false, locked = keyguardLocked())
                Intent.ACTION_USER_PRESENT -> tracker.change(now, locked = false)
                Intent.ACTION_TIMEZONE_CHANGED ->
                    tracker.change(now, timezone = intent.getStringExtra(Intent.EXTRA_TIMEZONE) ?: TimeZone.getDefault().id)
                else -> null
            } ?: return
            socket.sendOrQueue(json)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Also the refresh path: [start] again re-reads the config and the pause and redraws the card. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!::notifier.isInitialized) notifier = Notifier(this).apply { createChannels() }
        app.policies.load(this)
        val text = cardText().also { card = it }
        // Foreground first: a service started with startForegroundService must call this even if it stops.
        startForeground(Notifier.FOREGROUND_ID, notifier.foreground(text), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        val stored = app.configStore.load()
        if (stored == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        val running = executor ?: begin()
        if (stored != config) {
            config = stored
            socket.start(stored, ProtocolJson.hello(stored.deviceId, BuildConfig.VERSION_NAME))
        }
        running.execute(::tick)
        return START_STICKY
    }

    private fun begin(): ScheduledExecutorService {
        val running = Executors.newSingleThreadScheduledExecutor { Thread(it, "collector") }
        executor = running
        socket = DeviceSocket(app.http, app.outbox, app.clock, listener, log = app.log)
        uploader = Uploader(app.http, app.outbox, app.clock, app.log)
        recovery = AccessibilityRecovery(setOf(AccessibilityRepair.component), AccessibilityRepair(this), schedule = { delay, task ->
            running.schedule({ task() }, delay, TimeUnit.MILLISECONDS)
        })
        // Known at once; battery arrives as the sticky broadcast on registering.
        tracker.change(
            app.clock.wallMs(),
            screenOn = getSystemService(PowerManager::class.java).isInteractive,
            locked = keyguardLocked(),
            timezone = TimeZone.getDefault().id,
        )
        val filter = IntentFilter().apply {
            listOf(
                Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF,
                Intent.ACTION_USER_PRESENT, Intent.ACTION_TIMEZONE_CHANGED,
            ).forEach(::addAction)
        }
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        InputHub.sink = { event -> running.execute { record(event) } }
        Status.serviceRunning = true
        app.agentControls.start()
        app.stateIsland.start()
        running.scheduleWithFixedDelay(::tick, TICK_PERIOD_MS, TICK_PERIOD_MS, TimeUnit.MILLISECONDS)
        return running
    }

    /** On the executor: socket upkeep, uploads, accessibility recovery and the card. */
    private fun tick() {
        val cfg = config ?: return
        try {
            val now = app.clock.wallMs()
            socket.tick()
            if (uploadEvery.due(app.clock.elapsedMs())) {
                Status.pending = uploader.runOnce(cfg).remaining
                Status.lastUploadWallMs = uploader.lastSuccessWallMs
                app.outbox.prune(now - PRUNE_AGE_MS)
            }
            Status.authFailed = uploader.authFailed || socket.authFailed
            Status.connected = socket.isConnected
            Status.recording = app.policies.shouldRecord(now)
            Status.pausedUntilMs = app.policies.pausedUntil(now)
            recovery.check(now, InputHub.accessibilityConnected)
            refreshCard()
        } catch (e: Exception) {
            // A throwing task would end the periodic schedule.
            app.log.warn("collector tick failed", e)
        }
    }

    /** On the executor: one input event becomes one sample row unless collection is paused. */
    private fun record(event: InputEvent) {
        try {
            if (event is InputEvent.Accessibility) {
                recovery.check(app.clock.wallMs(), InputHub.accessibilityConnected)
                refreshCard()
            }
            Status.recording = app.policies.shouldRecord(app.clock.wallMs())
            if (!Status.recording) return
            val row = JSONObject().put("at_ms", event.atMs)
            when (event) {
                is InputEvent.Accessibility -> row.put("kind", "accessibility").put("connected", event.connected)
                is InputEvent.AppChange -> row.put("kind", "app").put("package", event.packageName)
                is InputEvent.Text -> row.put("kind", "text").put("change", event.change.name.lowercase())
            }
            app.outbox.enqueue(QueueChannel.SAMPLE, row.toString(), event.atMs)
        } catch (e: Exception) {
            app.log.warn("input event not recorded", e)
        }
    }

    private fun cardText(): String {
        val now = app.clock.wallMs()
        val until = app.policies.pausedUntil(now)
        val state = when {
            until != null ->
                getString(R.string.main_paused, DateUtils.formatSameDayTime(until, now, DateFormat.SHORT, DateFormat.SHORT))
            !Status.accessibilityConnected -> getString(R.string.notification_accessibility_disconnected)
            else -> getString(R.string.main_recording)
        }
        val pending = Status.pending
        return if (pending > 0) getString(R.string.notification_with_pending, state, pending) else state
    }

    private fun refreshCard() {
        val text = cardText()
        if (text == card) return
        card = text
        notifier.updateForeground(text)
    }

    private fun keyguardLocked() = getSystemService(KeyguardManager::class.java).isKeyguardLocked

    override fun onDestroy() {
        executor?.let {
            InputHub.sink = null
            it.shutdownNow()
            unregisterReceiver(receiver)
            socket.stop()
            recovery.stop()
            app.agentControls.stop()
            app.stateIsland.stop()
        }
        executor = null
        Status.serviceRunning = false
        Status.recording = false
        super.onDestroy()
    }

    companion object {
        const val TICK_PERIOD_MS = 5_000L
        const val UPLOAD_PERIOD_MS = 60_000L
        private const val PRUNE_AGE_MS = 7L * 24 * 60 * 60 * 1_000

        /** Starts collection when a config is stored; while running, makes it re-read config and pause. */
        fun start(context: Context) {
            if (PhoneApp.of(context).configStore.canCollect()) {
                context.startForegroundService(Intent(context, CollectorService::class.java))
            }
        }
    }
}
