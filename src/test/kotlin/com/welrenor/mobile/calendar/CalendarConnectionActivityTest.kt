package com.welrenor.mobile.calendar

import android.app.Activity
import android.content.DialogInterface
import android.widget.Button
import android.widget.RadioButton
import com.welrenor.mobile.app
import com.welrenor.mobile.await
import com.welrenor.mobile.clickLabelled
import com.welrenor.mobile.useServer
import com.welrenor.mobile.visibleTexts
import com.welrenor.mobile.visibleViews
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

    private fun mode(a: Activity) = visibleViews(a.window.decorView).filterIsInstance<RadioButton>().single { it.isChecked }.text
    private fun save(a: Activity) = visibleViews(a.window.decorView).single { it is Button && it !is RadioButton } as Button

    private fun open(): Activity {
        app().useServer(server)
        return Robolectric.buildActivity(CalendarConnectionActivity::class.java).setup().get()
    }

    @Test
    fun screenShowsTheConnectionSavesAChangedModeAndAsksBeforeLeavingUnsaved() {
        val a = open()
        await { "主手机" in a.visibleTexts() }
        assertEquals("双日历", mode(a))
        assertTrue(a.visibleTexts().containsAll(listOf("Pixel · 本机", "需要系统日历读写权限", "授权", "等待主手机完成首次同步", "2 项待写入",
            "Google 日历", "ada@example.com", "已连接", "Gmail", "连接", "保存设置")))

        a.clickLabelled("仅 Google", spokenLabelStart = true)
        assertEquals("保存更改", save(a).text)
        a.clickLabelled("保存更改", spokenLabelStart = true)
        await { save(a).text == "已保存" }
        assertEquals(JSONObject().put("mode", "google").toString(), puts.single())
        assertFalse("主手机" in a.visibleTexts())

        a.clickLabelled("仅本机", spokenLabelStart = true)
        a.clickLabelled("返回账号与服务", spokenLabelStart = true)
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
        await { "重新加载" in a.visibleTexts() }
        assertTrue(a.visibleTexts().any { it.startsWith("设置加载失败") })
        settings = """{"mode":"local","phone_id":7,"calendars":[{"id":"x"}],"error":"日历已移除"}"""
        a.clickLabelled("重新加载", spokenLabelStart = true)
        await { "主手机" in a.visibleTexts() }

        settings = null
        a.clickLabelled("刷新状态", spokenLabelStart = true)
        await { "未能刷新设置" in a.visibleTexts() }
        assertEquals("仅本机", mode(a))
        assertTrue(a.visibleTexts().containsAll(listOf("当前显示上次读取的内容", "Pixel · 本机", "日历已移除")))
        assertFalse(save(a).isEnabled)
        // Local mode offers Gmail only.
        assertTrue("Gmail" in a.visibleTexts() && "Google 日历" !in a.visibleTexts())

        settings = """{"mode":"local","phone_id":7}"""
        a.clickLabelled("未能刷新设置", spokenLabelStart = true)
        await { "未能刷新设置" !in a.visibleTexts() }
        assertTrue(save(a).isEnabled)
        // Without changes, leaving needs no confirmation.
        a.clickLabelled("返回账号与服务", spokenLabelStart = true)
        assertTrue(a.isFinishing)
    }
}
