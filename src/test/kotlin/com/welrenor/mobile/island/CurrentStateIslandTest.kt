/*
 * Tests app.stateIsland, which reads /api/v1/state/outlook and posts one ongoing notification with
 * id 2. Which response the dispatcher gives depends on the bearer token: token-b gets a 403 held
 * back on gate, token-c loses the connection at once, and any other token gets outlook. show()
 * configures the server, enables and starts the island, then waits for the card, so each test
 * starts from a visible card. tearDown opens gate first, so a dispatcher thread still held there
 * does not delay shutdown.
 */
package com.welrenor.mobile.island

import android.app.Notification
import android.app.NotificationManager
import android.os.SystemClock
import android.widget.Switch
import com.welrenor.mobile.R
import com.welrenor.mobile.app
import com.welrenor.mobile.await
import com.welrenor.mobile.ui.SettingsActivity
import com.welrenor.mobile.useServer
import com.welrenor.mobile.visibleViews
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The current-state island fed by /api/v1/state/outlook. */
@RunWith(RobolectricTestRunner::class)
class CurrentStateIslandTest {
    private val app = app()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val server = MockWebServer()
    /**
     * Holds the token-b answer until the test has seen the card disappear.
     */
    private val gate = CountDownLatch(1)
    private val zone = ZoneId.systemDefault()
    /**
     * Yesterday in the local zone, so every row time is in the past and the date shows as MM/dd.
     */
    private val day = LocalDate.now(zone).minusDays(1)
    private fun at(hour: Int, minute: Int) = day.atTime(hour, minute).atZone(zone).toInstant().toString()
    private fun row(metric: String, value: Any, t: String) = JSONObject().put("metric", metric).put("value", value).put("t", t)
    /**
     * Energy has two rows: the newer 72.5 at 10:00 wins over 10 at 9:00 and rounds to 73. Focus is
     * null, so it reads as missing, and the record span runs from 10:00 to 10:40.
     */
    private val outlook = JSONObject().put("composite", JSONObject().put("status", "available").put("value", 60).put("components", JSONArray()
        .put(row("energy", 72.5, at(10, 0))).put(row("energy", 10, at(9, 0)))
        .put(row("load", 40, at(10, 40))).put(row("focus", JSONObject.NULL, at(10, 40)))))

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path != "/api/v1/state/outlook" -> MockResponse().setResponseCode(404)
                request.getHeader("Authorization") == "Bearer token-b" -> MockResponse().setResponseCode(403)
                    .also { gate.await(8, TimeUnit.SECONDS) }
                request.getHeader("Authorization") == "Bearer token-c" -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
                else -> MockResponse().setBody(outlook.toString())
            }
        }
    }

    @After fun tearDown() {
        gate.countDown()
        app.stateIsland.stop()
        server.shutdown()
    }

    /**
     * Null when there is no notification with id 2, or more than one.
     */
    private fun card(): Notification? = manager.activeNotifications.singleOrNull { it.id == 2 }?.notification

    private fun text(key: String) = card()?.extras?.getCharSequence(key)?.toString()

    private fun show() {
        app.useServer(server)
        app.stateIsland.enabled = true
        app.stateIsland.start()
        await(timeoutMs = 8_000) { card() != null }
    }

    @Test
    fun postsOneOngoingCardWithTheSlidesAndTheDataTimeUntilTurnedOffInSettings() {
        show()
        val notification = card()!!
        // The card is ongoing.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The first slide is the first metric with a value, from its newest row.
        assertEquals("精力 73", text(Notification.EXTRA_TITLE))
        val date = DateTimeFormatter.ofPattern("MM/dd").format(day)
        assertEquals("记录 $date 10:00–10:40", text(Notification.EXTRA_TEXT))
        // Metrics without a value (and the composite, as not all metrics have one) read as missing.
        assertEquals(
            listOf("综合状态  —", "精力  73 · 10:00", "专注  —", "负荷  40 · 10:40", "打断开销  —", "记录 $date 10:00–10:40"),
            text(Notification.EXTRA_BIG_TEXT)!!.lines(),
        )

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        visibleViews(settings.window.decorView).filterIsInstance<Switch>()
            .single { it.text == app.getString(R.string.settings_state_island_enabled) }.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(false, app.stateIsland.enabled)
        assertNull(card())
    }

    @Test
    fun anAccountChangeDropsTheCardAndReadFailuresShowAsTheFeedReportsThem() {
        show()
        // Changing the account removes the card at once, before the blocked read finishes.
        app.useServer(server, token = "token-b")
        assertNull(card())
        gate.countDown()
        await(timeoutMs = 8_000) { text(Notification.EXTRA_TEXT) == "状态暂不可用（403）" }
        // Failures keep a generic title and put the status code in the text.
        assertEquals("当前状态", text(Notification.EXTRA_TITLE))

        app.useServer(server, token = "token-c")
        await(timeoutMs = 8_000) { text(Notification.EXTRA_TEXT) == "无法连接服务器" }
    }

    @Test
    fun anAgentCardHidesTheIslandUntilItsDeadline() {
        show()
        // The deadline is in the elapsedRealtime timebase.
        app.stateIsland.prioritizeControl(SystemClock.elapsedRealtime() + 60_000)
        assertNull(card())
        // 0 clears the priority: the card is back at once.
        app.stateIsland.prioritizeControl(0)
        // The content comes back without another read.
        assertEquals("精力 73", text(Notification.EXTRA_TITLE))

        app.stateIsland.prioritizeControl(SystemClock.elapsedRealtime() + 3_000)
        assertNull(card())
        // Advances Robolectric's clock past the 3-second deadline so the card can return.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        await(timeoutMs = 8_000) { card() != null }
    }
}
