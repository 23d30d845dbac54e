/*
 * Drives app.agentControls (start, stop, refresh, answer) against a MockWebServer that serves the
 * control inbox, the answer endpoints and question lookups, and inspects what is posted to
 * NotificationManager. Each control is shown under its id as tag, with a LIVE card that holds the
 * reply actions and a one-time ATTENTION alert. Polling and answering run off the test thread, so
 * tests wait with await. items is what each poll returns, and an answer empties it as the server
 * would. The tests cover how stop and start, expiry, timeouts and an account change act on those
 * notifications.
 */
package com.welrenor.mobile.island

import android.app.Notification
import android.app.NotificationManager
import android.service.notification.StatusBarNotification
import com.welrenor.mobile.app
import com.welrenor.mobile.await
import com.welrenor.mobile.ui.AgentReplyActivity
import com.welrenor.mobile.island.AgentControlNotifications.Companion.EXTRA_ACCOUNT
import com.welrenor.mobile.useServer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The agent control cards polled from /api/v1/agent/controls and their reply actions. */
@RunWith(RobolectricTestRunner::class)
class AgentControlNotificationsTest {
    private val app = app()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val server = MockWebServer()
    /**
     * Volatile because the server thread reads and replaces it while the test writes it.
     */
    @Volatile private var items = JSONArray()
    /**
     * State returned for any question lookup; one test switches it to timed_out.
     */
    @Volatile private var questionState = "pending"
    /**
     * "path body" of every answer request, in order.
     */
    private val answers = CopyOnWriteArrayList<String>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                val body = when {
                    // Expiry is judged against this server_time, not the device clock.
                    path == "/api/v1/agent/controls" -> JSONObject().put("server_time", "2030-01-01T12:00:00Z").put("items", items)
                    path.endsWith("/answer") -> {
                        answers += "$path ${request.body.readUtf8()}"
                        items = JSONArray() // the server drops an answered control from the inbox
                        JSONObject().put("state", "answered")
                    }
                    // A question lookup returns the control as posted, with the current
                    // questionState.
                    path.startsWith("/api/v1/agent/questions/") -> JSONObject(find(path.substringAfterLast('/')).toString())
                        .put("state", questionState).put("created_at", "2030-01-01T11:59:00Z")
                    else -> return MockResponse().setResponseCode(404)
                }
                return MockResponse().setBody(body.toString())
            }
        }
    }

    @After fun tearDown() {
        app.agentControls.stop()
        server.shutdown()
    }

    /**
     * Every control built by control(), so find can resolve ids from lookup paths.
     */
    private val posted = mutableListOf<JSONObject>()

    /**
     * Random ids keep controls apart; approvals offer once and deny, questions two free-text
     * options.
     */
    private fun control(kind: String): JSONObject = JSONObject().put("id", UUID.randomUUID().toString())
        .put("kind", kind).put("conversation_id", UUID.randomUUID().toString()).put("bot_name", "小助")
        .put("expires_at", "2030-01-01T12:01:00Z").apply {
            if (kind == "question") put("question", "今晚跑步吗？").put("options", JSONArray(listOf("跑", "不跑")))
            else put("detail", "删除 3 个文件").put("options", JSONArray(listOf("once", "deny")))
        }.also { posted += it }

    private fun find(id: String) = posted.first { it.getString("id") == id }

    /**
     * A notification matches on both the control id as tag and the notification id.
     */
    private fun card(item: JSONObject, id: Int): StatusBarNotification? =
        manager.activeNotifications.firstOrNull { it.tag == item.getString("id") && it.id == id }

    private fun action(item: JSONObject, title: String): Notification.Action =
        card(item, LIVE)!!.notification.actions.first { it.title == title }

    @Test
    fun approvalPostsCardAndOneAlertAndItsActionAnswersAndRemovesIt() {
        app.useServer(server)
        val approval = control("approval")
        items = JSONArray().put(approval)
        app.agentControls.start()
        await(timeoutMs = 8_000) { card(approval, LIVE) != null && card(approval, ATTENTION) != null }
        assertEquals("小助 · 需要审批", card(approval, LIVE)!!.notification.extras.getString(Notification.EXTRA_TITLE))
        // Stop takes the live card away and keeps the alert; a start posts the card again.
        app.agentControls.stop()
        assertEquals(null, card(approval, LIVE))
        app.agentControls.start()
        await("live card posted again", timeoutMs = 8_000) { card(approval, LIVE) != null && card(approval, ATTENTION) != null }
        // The alert is given once: dismissed by the user, a later poll does not bring it back.
        manager.cancel(approval.getString("id"), ATTENTION)
        // A refresh polls at once, and the dismissed alert stays gone.
        app.agentControls.refresh()
        assertEquals(null, card(approval, ATTENTION))
        // The once and deny options become localized buttons, followed by a details button.
        assertEquals(listOf("允许一次", "拒绝", "查看详情"), card(approval, LIVE)!!.notification.actions.map { it.title.toString() })

        action(approval, "允许一次").actionIntent.send()
        // Runs the main-thread work the broadcast started, before waiting for the network answer.
        ShadowLooper.idleMainLooper()
        await(timeoutMs = 8_000) { answers.isNotEmpty() && card(approval, LIVE) == null }
        val id = approval.getString("id")
        // The once choice is sent with remember false.
        assertEquals(listOf("/api/v1/agent/approvals/$id/answer {\"choice\":\"once\",\"remember\":false}"), answers)
    }

    @Test
    fun itemsGoneFromTheInboxAreDismissedAndATimedOutQuestionLeavesTheMissedCard() {
        val account = AgentControlNotifications.fingerprint(app.useServer(server))
        val approval = control("approval")
        val question = control("question")
        // Already expired by the server's clock: never shown.
        val expired = control("approval").put("expires_at", "2030-01-01T12:00:00Z")
        items = JSONArray().put(approval).put(question).put(expired)
        app.agentControls.start()
        await(timeoutMs = 8_000) { card(approval, LIVE) != null && card(question, LIVE) != null }
        assertEquals(null, card(expired, LIVE) ?: card(expired, ATTENTION))
        val live = card(question, LIVE)!!.notification
        assertEquals("今晚跑步吗？", live.extras.getString(Notification.EXTRA_TITLE))
        // The question card opens the reply sheet for this control and account.
        shadowOf(live.contentIntent).savedIntent.let {
            assertEquals(AgentReplyActivity::class.java.name, it.component!!.className)
            assertEquals(question.getString("id"), it.getStringExtra(AgentControlNotifications.EXTRA_CONTROL))
            assertEquals(account, it.getStringExtra(EXTRA_ACCOUNT))
        }

        questionState = "timed_out"
        // Both controls leave the inbox; the approval loses both its notifications, while the
        // timed-out question leaves a missed-question alert.
        items = JSONArray()
        await(timeoutMs = 8_000) {
            card(approval, LIVE) == null && card(approval, ATTENTION) == null && card(question, LIVE) == null &&
                card(question, ATTENTION)?.notification?.extras?.getString(Notification.EXTRA_TITLE) == "小助 · 错过的询问"
        }
    }

    @Test
    fun aConfigChangeCancelsTheOldAccountsCardsAndIgnoresTheirActions() {
        // The fingerprint of the first configuration, compared with the extras of cards after the
        // change.
        val old = AgentControlNotifications.fingerprint(app.useServer(server))
        val approval = control("approval")
        items = JSONArray().put(approval)
        app.agentControls.start()
        await(timeoutMs = 8_000) { card(approval, LIVE) != null && card(approval, ATTENTION) != null }
        // Kept from before the change, when it still names the old account.
        val stale = shadowOf(action(approval, "拒绝").actionIntent).savedIntent

        app.useServer(server, token = "token-8")
        // Switching the token removes every notification of the old account without waiting for a
        // poll.
        assertTrue(manager.activeNotifications.none { it.notification.extras.getString(EXTRA_ACCOUNT) == old })
        // A reply from the old account's card is not sent with the new account.
        val done = CountDownLatch(1)
        // The callback still runs for a stale intent, so the latch is released even though nothing
        // is sent.
        app.agentControls.answer(stale) { done.countDown() }
        assertTrue(done.await(8, TimeUnit.SECONDS))
        assertEquals(emptyList<String>(), answers)
    }

    private companion object {
        /**
         * Notification ids that, with the control id as tag, address the live card and the
         * attention alert.
         */
        const val LIVE = 3
        const val ATTENTION = 4
    }
}
