package com.welrenor.mobile.calendar

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import com.welrenor.mobile.app
import com.welrenor.mobile.useServer
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CalendarConnectionActivityTest {
    @Volatile private var settings: String? = """{"mode":"both","phone_id":7,"pending":2,"calendars":[]}"""
    private val puts = Collections.synchronizedList(mutableListOf<String>())
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when ("${request.method} ${request.path}") {
                "GET /api/v1/me/calendar-connection" -> settings?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(500)
                "PUT /api/v1/me/calendar-connection" -> MockResponse().setBody(request.body.readUtf8().also { puts += it })
                "GET /api/v1/connectors/google/account" -> MockResponse().setBody("""{"email":"ada@example.com","calendar":true,"gmail":false}""")
                "GET /api/v1/devices" -> MockResponse().setBody("""[{"id":9,"kind":"watch","revoked_at":null},{"id":7,"kind":"phone","name":"Pixel","revoked_at":null}]""")
                // The phone sync that a manual refresh runs first: not active.
                else -> MockResponse().setBody("""{"active":false}""")
            }
        }
    }

    @After fun stop() = server.shutdown()

    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) check(System.currentTimeMillis() < end).also { Thread.sleep(10); ShadowLooper.idleMainLooper() }
    }

    private fun views(view: View): List<View> = if (view.visibility != View.VISIBLE) emptyList() else
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    private fun mode(a: Activity) = views(a.window.decorView).filterIsInstance<RadioButton>().single { it.isChecked }.text
    private fun save(a: Activity) = views(a.window.decorView).single { it is Button && it !is RadioButton } as Button

    /** Clicks a button by its text, or an action row by the start of its spoken label. */
    private fun click(a: Activity, label: String) = views(a.window.decorView).first {
        it.isClickable && ((it as? TextView)?.text == label || it.contentDescription?.startsWith(label) == true)
    }.performClick()

    private fun open(): Activity {
        app().useServer(server)
        return Robolectric.buildActivity(CalendarConnectionActivity::class.java).setup().get()
    }

    @Test
    fun screenShowsTheConnectionSavesAChangedModeAndAsksBeforeLeavingUnsaved() {
        val a = open()
        until { "主手机" in texts(a) }
        assertEquals("双日历", mode(a))
        assertTrue(texts(a).containsAll(listOf("Pixel · 本机", "需要系统日历读写权限", "授权", "等待主手机完成首次同步", "2 项待写入",
            "Google 日历", "ada@example.com", "已连接", "Gmail", "连接", "保存设置")))

        click(a, "仅 Google")
        assertEquals("保存更改", save(a).text)
        click(a, "保存更改")
        until { save(a).text == "已保存" }
        assertEquals(JSONObject().put("mode", "google").toString(), puts.single())
        assertFalse("主手机" in texts(a))

        click(a, "仅本机")
        click(a, "返回账号与服务")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing && !a.isFinishing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(a.isFinishing)
    }

    @Test
    fun failedLoadsOfferARetryAndAFailedReloadKeepsTheLastSettingsAsStale() {
        settings = null
        val a = open()
        until { "重新加载" in texts(a) }
        assertTrue(texts(a).any { it.startsWith("设置加载失败") })
        settings = """{"mode":"local","phone_id":7,"calendars":[{"id":"x"}],"error":"日历已移除"}"""
        click(a, "重新加载")
        until { "主手机" in texts(a) }

        settings = null
        click(a, "刷新状态")
        until { "未能刷新设置" in texts(a) }
        assertEquals("仅本机", mode(a))
        assertTrue(texts(a).containsAll(listOf("当前显示上次读取的内容", "Pixel · 本机", "日历已移除")))
        assertFalse(save(a).isEnabled)
        // Local mode offers Gmail only.
        assertTrue("Gmail" in texts(a) && "Google 日历" !in texts(a))

        settings = """{"mode":"local","phone_id":7}"""
        click(a, "未能刷新设置")
        until { "未能刷新设置" !in texts(a) }
        assertTrue(save(a).isEnabled)
        // Without changes, leaving needs no confirmation.
        click(a, "返回账号与服务")
        assertTrue(a.isFinishing)
    }
}
