/*
 * Robolectric tests drive MainActivity against a MockWebServer that serves only the release feed
 * path. The daily update check therefore sees either an empty release list or the one placed in
 * feed. Each test builds the screen, then changes Status, secure settings or system shadows, idles
 * the main looper and reads the visible texts. Clicks are checked through the shadow application's
 * next started activity or service. Status is shared global state, so route resets it before every
 * test; otherwise one test's connection, pending count or upload time would leak into the next.
 */
package com.welrenor.mobile.ui

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import com.welrenor.mobile.CollectorService
import com.welrenor.mobile.Status
import com.welrenor.mobile.app
import com.welrenor.mobile.awaitValue
import com.welrenor.mobile.routeAllRequestsTo
import com.welrenor.mobile.useServer
import com.welrenor.mobile.viewWithText
import com.welrenor.mobile.visibleTexts
import com.welrenor.mobile.visibleViews
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which stop shuts
     * down afterwards.
     */
    private val server = MockWebServer()
    /**
     * Body served for the release feed. The default has no releases, so nothing is offered; the
     * update test swaps in one release before it builds a screen.
     */
    private var feed = """{"releases":[]}"""

    /** Every request, the update feed's fixed host included, goes to [server]. */
    @Before fun route() {
        // Only the feed path gets a body; every other path gets 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/phone/com.welrenor.mobile/releases.json") MockResponse().setBody(feed)
                else MockResponse().setResponseCode(404)
        }
        server.start()
        app().routeAllRequestsTo(server)
        // Reset the Status fields the screen reads so that lines depend only on what the test
        // sets.
        Status.connected = false; Status.authFailed = false; Status.serviceRunning = false
        Status.accessibilityConnected = false; Status.pending = 0; Status.lastUploadWallMs = null
    }

    @After fun stop() = server.shutdown()

    @Test fun unconfiguredSaysSoAndOpensSettings() {
        // setup() takes the activity through create, start and resume, so its first render and any
        // start-up work have already run.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(screen.visibleTexts().containsAll(listOf("未设置服务器", "采集服务未运行", "尚未上传")))
        // With no server saved, building the screen starts no CollectorService.
        assertNull(shadowOf(app()).nextStartedService)
        screen.viewWithText("设置").performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(app()).nextStartedActivity.component?.className)
    }

    @Test fun configuredStartsCollectorAndLinesFollowStatus() {
        app().useServer(server)
        Status.pending = 3
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Once a server is saved, opening the screen starts CollectorService, and Status.pending =
        // 3 appears as a pending-count line.
        assertEquals(CollectorService::class.java.name, shadowOf(app()).nextStartedService.component?.className)
        assertTrue(screen.visibleTexts().containsAll(listOf("未连接服务器", "待上传 3 条")))
        val yesterday = LocalDate.now().minusDays(1)
        // Idles the main looper for one second so posted refresh work runs before the texts are
        // read; on failure the message is the full list of visible texts.
        fun shows(vararg lines: String) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            assertTrue(screen.visibleTexts().toString(), screen.visibleTexts().containsAll(lines.toList()))
        }
        Status.serviceRunning = true; Status.connected = true
        // An upload at 00:01 today shows only the time. The upload yesterday at 09:05 set below
        // must also show month and day.
        Status.lastUploadWallMs = LocalDate.now().atTime(0, 1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        shows("已连接服务器", "无障碍服务未开启，无法记录应用切换", "上次上传：00:01")
        // The short form of the component counts as InputService.
        Settings.Secure.putString(app().contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.welrenor.mobile/.InputService")
        Status.lastUploadWallMs = yesterday.atTime(9, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        shows("无障碍服务已断开", "上次上传：${yesterday.monthValue}月${yesterday.dayOfMonth}日 09:05")
        // With authFailed set, the token-rejected message appears; the collecting line is checked
        // alongside it.
        Status.accessibilityConnected = true; Status.authFailed = true
        shows("服务器拒绝了令牌，请在设置中更新", "正在采集")
    }

    @Test fun pausesAndResumeChangeRecordingScreenAndCard() {
        app().useServer(server)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drops the service start from setup, so nextStartedService below returns the one caused
        // by a pause.
        shadowOf(app()).clearStartedServices()
        val hour = 3_600_000L
        // Each pause must end its length after a timestamp taken just before the click, with up to
        // 5 s of slack. For 30 minutes, until - before must lie in 1_800_000..1_805_000.
        for ((label, length) in listOf("暂停 30 分钟" to hour / 2, "暂停 2 小时" to 2 * hour)) {
            val before = System.currentTimeMillis()
            screen.viewWithText(label).performClick()
            val until = app().policies.pausedUntil(before)!!
            assertTrue(until - before in length..length + 5_000)
            assertFalse(app().policies.shouldRecord(System.currentTimeMillis()))
        }
        screen.viewWithText("暂停到明天").performClick()
        val tomorrow = LocalDate.now().plusDays(1)
        // "Pause until tomorrow" ends at local midnight of the next day in the system zone, and
        // that time is stored in Status.pausedUntilMs.
        assertEquals(tomorrow.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), Status.pausedUntilMs)
        val intent = shadowOf(app()).nextStartedService
        assertEquals(CollectorService::class.java.name, intent.component?.className)
        // Builds the service from the captured intent and delivers one start command, so its
        // foreground notification reflects the pause.
        val service = Robolectric.buildService(CollectorService::class.java, intent).create().startCommand(0, 1)
        fun card() = shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)!!
        assertTrue(card(), card().startsWith("已暂停采集"))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The screen's pause line gives the resume time in the same month-day 00:00 form.
        assertTrue(screen.visibleTexts().contains("已暂停采集，${tomorrow.monthValue}月${tomorrow.dayOfMonth}日 00:00 恢复"))

        // Resuming clears the pause. A second start command then replaces the paused card text
        // with the accessibility line, and the pause line and resume button vanish from the
        // screen.
        screen.viewWithText("恢复采集").performClick()
        assertNull(app().policies.pausedUntil(System.currentTimeMillis()))
        assertTrue(app().policies.shouldRecord(System.currentTimeMillis()))
        service.startCommand(0, 2)
        assertEquals("无障碍服务已断开，点此查看", card())
        assertFalse(screen.visibleTexts().any { it.startsWith("已暂停") || it == "恢复采集" })
        // Destroys the service built for this test.
        service.destroy()
    }

    @Test fun permissionRowsShowStateAndOpenTheirPages() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric defaults: accessibility is not enabled, notifications are enabled and
        // battery optimisation is not ignored.
        assertTrue(screen.visibleTexts().containsAll(listOf("无障碍服务：未开启", "通知：已开启", "不受电池优化限制：未开启")))
        // Buttons are collected in layout order, and their actions are compared in that order.
        // Reordering the rows would fail this check.
        val buttons = visibleViews(screen.window.decorView).filter { it is Button && it.text.toString() in setOf("去开启", "重新设置") }
        val pages = buttons.map { it.performClick(); shadowOf(app()).nextStartedActivity }
        assertEquals(listOf(Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), pages.map { it.action })
        // The notification settings intent names this app's package.
        assertEquals(app().packageName, pages[1].getStringExtra(Settings.EXTRA_APP_PACKAGE))

        // The fully qualified component form also counts as enabled.
        Settings.Secure.putString(app().contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.welrenor.mobile/com.welrenor.mobile.InputService")
        shadowOf(app().getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        shadowOf(app().getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app().packageName, true)
        // The rows update on the same activity after the looper idles, without being recreated.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(screen.visibleTexts().containsAll(listOf("无障碍服务：已开启", "通知：未开启", "不受电池优化限制：已开启")))
    }

    @Test fun dailyCheckOffersReleaseOnceAndOpensUpdateScreen() {
        // The installed build is versionCode 70.
        feed = """{"releases":[{"code":71,"version":"0.3.17","sha256":"${"ab".repeat(32)}","size":10,"url":"/a.apk"}]}"""
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The check answers off the main thread, so awaitValue polls up to 5 s for the offer
        // dialog.
        val dialog = awaitValue("update offer", timeoutMs = 5_000) { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals("发现新版本 0.3.17", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val open = shadowOf(app()).nextStartedActivity
        assertEquals(AppUpdateActivity::class.java.name, open.component?.className)
        // The update screen is told which version code to install.
        assertEquals(71L, open.getLongExtra("update_version_code", -1))

        // Another screen the same day neither checks nor offers again.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        // The same dialog is still the latest and the server saw one request, so the second screen
        // neither fetched the feed nor showed a dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(1, server.requestCount)
    }
}
