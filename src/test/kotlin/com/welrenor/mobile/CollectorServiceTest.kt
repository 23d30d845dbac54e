package com.welrenor.mobile

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Vibrator
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import com.welrenor.mobile.core.CollectionPolicies
import com.welrenor.mobile.island.AgentControlNotifications
import com.welrenor.mobile.ui.ReminderActivity
import com.welrenor.shared.QueueChannel
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.WebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

/** The collector with its socket, uploads, input events, pause, pushes, device state and probe. */
@RunWith(RobolectricTestRunner::class)
class CollectorServiceTest {
    private val server = MockWebServer()
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val fromDevice = CopyOnWriteArrayList<JSONObject>()
    @Volatile private var socket: WebSocket? = null
    @Volatile private var samplesCode = 200
    private val services = mutableListOf<ServiceController<*>>()

    @Before fun setUp() {
        Status.pending = 0; Status.lastUploadWallMs = null; Status.accessibilityConnected = false
        InputHub.accessibilityConnected = false; InputService.instance = null
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return when {
                    request.path == "/ws/device" -> webSocketUpgrade(opened = { socket = it }, received = { fromDevice += JSONObject(it) })
                    request.path!!.endsWith("/samples") -> MockResponse().setResponseCode(samplesCode)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
    }

    @After fun tearDown() {
        services.forEach { it.destroy() }
        server.shutdown()
    }

    private fun startCollector(): ServiceController<CollectorService> =
        Robolectric.buildService(CollectorService::class.java).create().startCommand(0, 1).also { services += it }

    /** Makes the upload period due and runs a tick, as the 5 s schedule would. */
    private fun nextPeriod(collector: ServiceController<CollectorService>) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        collector.startCommand(0, 2)
    }

    private fun uploads() = requests.filter { it.path!!.endsWith("/samples") }
    private fun messages(type: String) = fromDevice.filter { it.optString("type") == type }
    private fun cardText(collector: ServiceController<CollectorService>) =
        shadowOf(collector.get()).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun notifications() = shadowOf(app().getSystemService(NotificationManager::class.java))

    private fun inputService(): InputService {
        val service = Robolectric.buildService(InputService::class.java).create().get()
        InputService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        return service
    }

    private fun event(type: Int, pkg: String, before: String? = null, text: String? = null, password: Boolean = false) =
        AccessibilityEvent.obtain(type).apply {
            packageName = pkg; beforeText = before; isPassword = password
            text?.let { this.text.add(it); addedCount = it.length }
        }

    @Test fun startedWithConfigShowsCardOpensSocketAndUploadsOnItsPeriod() {
        app().useServer(server)
        app().outbox.enqueue(QueueChannel.SAMPLE, """{"at_ms":1,"kind":"app","package":"a"}""", 1)
        app().outbox.enqueue(QueueChannel.SAMPLE, """{"at_ms":2,"kind":"app","package":"b"}""", 2)
        val collector = startCollector()
        assertEquals(Notifier.FOREGROUND_ID, shadowOf(collector.get()).lastForegroundNotificationId)
        assertEquals(app().getString(R.string.notification_accessibility_disconnected), cardText(collector))
        await("hello") { messages("hello").any { it.getLong("device_id") == 7L } }
        await("first upload") { uploads().isNotEmpty() && Status.connected && Status.lastUploadWallMs != null }
        val first = uploads().single()
        assertEquals("Bearer token-7", first.getHeader("Authorization"))
        assertEquals("/api/v1/devices/7/samples", first.path)
        assertEquals(2, JSONObject(first.body.readUtf8()).getJSONArray("samples").length())
        assertTrue(Status.serviceRunning && Status.recording && !Status.authFailed)
        assertEquals(0, Status.pending)

        // The next period: the token is now refused, so the row stays pending and auth failure shows.
        samplesCode = 401
        app().outbox.enqueue(QueueChannel.SAMPLE, """{"at_ms":3,"kind":"app","package":"c"}""", 3)
        nextPeriod(collector)
        await("second upload") { uploads().size == 2 && Status.authFailed }
        assertEquals(1, Status.pending)
    }

    @Test fun inputEventsBecomeTextFreeRowsAndThePauseStopsThem() {
        app().useServer(server)
        val input = Robolectric.buildService(InputService::class.java).create().get()
        // No collector yet: the event is dropped.
        input.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.early"))
        val collector = startCollector()
        val service = inputService()
        assertTrue(InputService.instance === service && InputHub.accessibilityConnected)
        val window = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
        val text = AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED
        service.onAccessibilityEvent(event(window, "com.example.chat"))
        service.onAccessibilityEvent(event(window, "com.example.chat")) // same app: no row
        service.onAccessibilityEvent(event(text, "com.example.chat", before = "", text = "hello secret"))
        service.onAccessibilityEvent(event(text, "com.example.bank", before = "", text = "hunter2", password = true))
        service.onAccessibilityEvent(event(text, "com.example.chat", before = "abc"))
        service.onAccessibilityEvent(event(text, "com.example.chat", before = "", text = "")) // no change: no row
        await("rows") { app().outbox.count(QueueChannel.SAMPLE) == 5 }
        nextPeriod(collector)
        await("upload") { uploads().isNotEmpty() }
        val body = uploads().single().body.readUtf8()
        val rows = JSONObject(body).getJSONArray("samples").jsonObjects()
        assertEquals(listOf("accessibility", "app", "text", "text", "text"), rows.map { it.getString("kind") })
        assertEquals("com.example.chat", rows[1].getString("package"))
        assertEquals(listOf("text", "password", "cleared"), rows.drop(2).map { it.getString("change") })
        listOf("hello", "secret", "hunter2", "abc", "com.example.early").forEach { assertFalse(it, body.contains(it)) }

        // Paused: the card says so and events make no rows.
        val until = app().clock.wallMs() + 3_600_000
        app().policies.pauseUntil(app(), until)
        collector.startCommand(0, 3)
        val paused = app().getString(R.string.main_paused, "@").substringBefore("@")
        assertTrue(cardText(collector), cardText(collector).startsWith(paused))
        service.onAccessibilityEvent(event(window, "com.example.paused"))
        Status.pending = -1
        nextPeriod(collector) // the tick runs after the event on the collector's one thread
        await("tick") { Status.pending != -1 }
        assertEquals(1, uploads().size) // nothing was queued to upload
        assertFalse(Status.recording)
        // A restarted process reads the same pause.
        assertEquals(until, CollectionPolicies().apply { load(app()) }.pausedUntil(app().clock.wallMs()))
        assertEquals(until, Status.pausedUntilMs)
        service.onUnbind(null)
        assertFalse(InputService.instance != null || InputHub.accessibilityConnected || Status.accessibilityConnected)
    }

    @Test fun pushesShowNotificationsVibrateAreAckedAndCalendarChangesRequestASync() {
        val config = app().useServer(server)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the sync that resetAccount requested
        startCollector()
        await("socket and startup sync") { socket != null && Status.connected && requests.any { it.path!!.endsWith("/schedule/phone/connection") } }
        val ws = socket!!
        ws.send("""{"type":"push","op_id":"n1","kind":"notification","notification":{"title":"Hi","body":"There"}}""")
        ws.send("""{"type":"push","op_id":"r1","kind":"notification","notification":{"title":"Meds","body":"Take them",""" +
            """"category":"reminder","data":{"reminder_id":42,"remind_at":"2030-01-01T08:00:00Z"}}}""")
        ws.send("""{"type":"push","op_id":"v1","kind":"vibration","payload":{"ms":120}}""")
        ws.send("""{"type":"push","op_id":"e1","kind":"notification"}""")
        await("acks") { messages("ack").size == 4 }
        val acks = messages("ack").associateBy { it.getString("op_id") }
        listOf("n1", "r1", "v1").forEach { assertTrue(it, acks.getValue(it).getBoolean("ok")) }
        assertFalse(acks.getValue("e1").getBoolean("ok"))
        assertEquals("notification has no title", acks.getValue("e1").getString("error"))
        assertTrue(notifications().allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Hi" })
        assertEquals(120L, shadowOf(app().getSystemService(Vibrator::class.java)).milliseconds)

        val tag = "reminder:${AgentControlNotifications.fingerprint(config)}:42"
        val reminder = notifications().getNotification(tag, ReminderNotifications.ID)
        assertEquals(ReminderNotifications.CHANNEL, reminder.channelId)
        val open = shadowOf(reminder.contentIntent).savedIntent
        val activity = Robolectric.buildActivity(ReminderActivity::class.java, open).setup().get()
        assertFalse(activity.isFinishing)
        assertTrue(activity.visibleTexts().containsAll(listOf("Meds", "Take them")))
        assertNull(notifications().getNotification(tag, ReminderNotifications.ID))

        ws.send("""{"type":"calendar_changed"}""")
        await("calendar sync") {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            requests.count { it.path!!.endsWith("/schedule/phone/connection") } == 2
        }
    }

    @Test fun batteryScreenUnlockAndTimeZoneChangesAreSentAsDeviceState() {
        app().useServer(server)
        startCollector()
        await("connected") { Status.connected }
        shadowOf(app().getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
        app().sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
            .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
        app().sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app().sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        app().sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra(Intent.EXTRA_TIMEZONE, "Pacific/Chatham"))
        await("states") { messages("device_state").any { it.has("timezone") && it.getString("timezone") == "Pacific/Chatham" } }
        val states = messages("device_state")
        assertTrue(states.any { it.optInt("battery_pct") == 20 && it.optBoolean("charging") })
        assertTrue(states.any { it.has("screen_on") && !it.getBoolean("screen_on") && it.optBoolean("locked") })
        assertTrue(states.any { !it.has("screen_on") && it.has("locked") && !it.getBoolean("locked") })
    }

    private fun probe(): Pair<Int, String?> {
        var result: Pair<Int, String?>? = null
        app().sendOrderedBroadcast(Intent("com.welrenor.mobile.TEST_ACCESSIBILITY_DISCONNECTED"), null,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) { result = resultCode to resultData }
            }, null, 0, null, null)
        ShadowLooper.idleMainLooper()
        return result!!
    }

    @Test fun recoveryProbeNeedsARunningCollectorAndAConnectedEnabledServiceThenDisconnects() {
        app().useServer(server)
        val refused = "requires a running collector and an enabled, connected accessibility service"
        assertEquals(0 to refused, probe())
        startCollector()
        inputService()
        val nm = notifications()
        val recording = app().getString(R.string.main_recording)
        await("card recording") { nm.getNotification(Notifier.FOREGROUND_ID)?.extras?.getCharSequence(Notification.EXTRA_TEXT) == recording }
        assertEquals(0 to refused, probe()) // not enabled in the accessibility settings
        Settings.Secure.putString(app().contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.welrenor.mobile/.InputService")
        assertEquals(Activity.RESULT_OK to null, probe())
        assertFalse(InputHub.accessibilityConnected || Status.accessibilityConnected)
        val lost = app().getString(R.string.notification_accessibility_disconnected)
        await("card disconnected") { nm.getNotification(Notifier.FOREGROUND_ID)?.extras?.getCharSequence(Notification.EXTRA_TEXT) == lost }
    }

    @Test fun withoutConfigItStopsItselfAndResetAccountStopsIt() {
        val shadowApp = shadowOf(app())
        CollectorService.start(app())
        assertNull(shadowApp.nextStartedService)
        val collector = startCollector()
        assertTrue(shadowOf(collector.get()).isStoppedBySelf)
        assertNotNull(shadowOf(collector.get()).lastForegroundNotification)
        assertFalse(Status.serviceRunning)

        app().useServer(server)
        shadowApp.nextStoppedService
        CollectorService.start(app())
        assertEquals(CollectorService::class.java.name, shadowApp.nextStartedService.component!!.className)
        app().resetAccount()
        assertEquals(CollectorService::class.java.name, shadowApp.nextStoppedService.component!!.className)
    }
}
