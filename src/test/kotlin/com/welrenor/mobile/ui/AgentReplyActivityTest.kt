/*
 * Robolectric tests for AgentReplyActivity, the sheet that a question card opens. Each test builds
 * the activity from an intent carrying the card's control id, conversation, account fingerprint
 * and a deadline 60 s ahead. It then waits for texts to appear while the activity talks to a
 * MockWebServer. The replies queued on the server choose the path: the question loads and an
 * option is posted, a failed load offers a retry, or a card for another account closes the sheet
 * before any request.
 */
package com.welrenor.mobile.ui

import android.content.Intent
import android.os.SystemClock
import com.welrenor.mobile.app
import com.welrenor.mobile.await
import com.welrenor.mobile.clickLabelled
import com.welrenor.mobile.island.AgentControlNotifications
import com.welrenor.mobile.useServer
import com.welrenor.mobile.visibleTexts
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The reply sheet a question card opens. */
@RunWith(RobolectricTestRunner::class)
class AgentReplyActivityTest {
    private val server = MockWebServer()
    private val id = UUID.randomUUID().toString()
    private val conversation = UUID.randomUUID().toString()
    private val question = JSONObject().put("id", id).put("bot_name", "小助").put("state", "pending")
        .put("question", "今晚跑步吗？").put("options", JSONArray(listOf("跑", "不跑")))

    @After fun tearDown() = server.shutdown()

    /**
     * By default the account is the fingerprint of the config just bound to the server, so the
     * card belongs to the current account.
     */
    private fun open(account: String = AgentControlNotifications.fingerprint(app().useServer(server))): AgentReplyActivity =
        Robolectric.buildActivity(
            AgentReplyActivity::class.java,
            Intent(app(), AgentReplyActivity::class.java)
                .putExtra(AgentControlNotifications.EXTRA_CONTROL, id)
                .putExtra(AgentControlNotifications.EXTRA_CONVERSATION, conversation)
                .putExtra(AgentControlNotifications.EXTRA_ACCOUNT, account)
                .putExtra(AgentControlNotifications.EXTRA_DEADLINE, SystemClock.elapsedRealtime() + 60_000),
        ).setup().get()

    /**
     * Polls the visible texts for up to 8 s, because the activity loads on its own and a fixed
     * wait could race it.
     */
    private fun shown(activity: AgentReplyActivity, vararg wanted: String) =
        await("${wanted.toList()} shown", timeoutMs = 8_000) { activity.visibleTexts().containsAll(wanted.toList()) }

    @Test
    fun showsTheQuestionPostsTheChosenIndexAndShowsTheOutcome() {
        server.enqueue(MockResponse().setBody(question.toString()))
        server.enqueue(MockResponse().setBody("""{"state":"answered"}"""))
        val activity = open()
        // Options are shown with the letters A and B beside their text.
        shown(activity, "小助", "今晚跑步吗？", "A", "跑", "B", "不跑")
        activity.clickLabelled("不跑")
        shown(activity, "已回复", "不跑")
        assertEquals("/api/v1/agent/questions/$id", server.takeRequest().path)
        server.takeRequest().let {
            assertEquals("/api/v1/agent/questions/$id/answer", it.path)
            // The second option posts index 1, and both sides are parsed again so key order does
            // not matter.
            assertEquals(JSONObject("""{"kind":"option","index":1}""").toString(), JSONObject(it.body.readUtf8()).toString())
        }
        // "回到对话" opens the main screen on this conversation.
        activity.clickLabelled("回到对话")
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(conversation, next.getStringExtra(AgentControlNotifications.EXTRA_CONVERSATION))
        // The sheet finishes after handing off to the main screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFailedLoadOffersRetryAndAnExpiredQuestionHidesItsOptions() {
        // The first load gets 500, and the retry gets the question.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody(question.toString()))
        val activity = open()
        shown(activity, "暂时读不到这条询问", "重新读取")
        activity.clickLabelled("重新读取")
        shown(activity, "今晚跑步吗？", "不跑")
        assertFalse(activity.visibleTexts().contains("重新读取"))
        // Past the card's deadline the sheet says so, hides the options and sends nothing.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        shown(activity, "这次询问已超时")
        assertFalse(activity.visibleTexts().contains("不跑"))
    }

    @Test
    fun closesForACardOfAnotherAccount() {
        app().useServer(server)
        // A fingerprint that does not match the bound account makes the activity finish before any
        // request is sent.
        val activity = open(account = "0123456789abcdef01234567")
        assertTrue(activity.isFinishing)
        assertEquals(0, server.requestCount)
    }
}
