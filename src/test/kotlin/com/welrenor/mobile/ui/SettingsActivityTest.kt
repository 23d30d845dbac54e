/*
 * Robolectric tests for SettingsActivity cover the connection form, its validation and saving, and
 * the switches for verbose logging, the state island and chart haptics. They also cover the
 * assistant-notification status row, rows that open other screens, the model-connection dialog and
 * scrolling to a section named in the launch intent. A MockWebServer answers only the
 * model-connection endpoint: GET returns a stored connection with status modelConnectionCode, and
 * PUT returns an assistant message. Each such request is kept in seen for later header and body
 * checks. Inputs are found by their label through field.
 */
package com.welrenor.mobile.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ScrollView
import com.welrenor.mobile.CollectorService
import com.welrenor.mobile.Status
import com.welrenor.mobile.app
import com.welrenor.mobile.awaitValue
import com.welrenor.mobile.calendar.CalendarConnectionActivity
import com.welrenor.mobile.useServer
import com.welrenor.mobile.viewWithText
import com.welrenor.mobile.visibleTexts
import com.welrenor.mobile.visibleViews
import com.welrenor.shared.ServerConfig
import java.time.LocalDate
import okhttp3.mockwebserver.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * The dispatcher adds to this on the server's thread while the test reads it, so the list must
     * tolerate concurrent access.
     */
    private val seen = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Status for GET answers; the error test sets 401 to see the expired-login toast.
     */
    private var modelConnectionCode = 200
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path != "/api/v1/me/model-connection") return MockResponse().setResponseCode(404)
                seen += request
                return if (request.method == "PUT") MockResponse().setBody("""{"assistant_message":"已连接"}""")
                else MockResponse().setResponseCode(modelConnectionCode)
                    .setBody("""{"configured":true,"base_url":"https://api.example.com/v1","default_model":"m1","vision_model":null}""")
            }
        }
    }
    /**
     * A getter, so each use reads the NotificationManager from the current application.
     */
    private val nm get() = app().getSystemService(NotificationManager::class.java)

    @After fun stop() = server.shutdown()

    /**
     * A null intent launches the screen plainly; openSectionNotificationsScrollsToAttention passes
     * an open_section extra.
     */
    private fun open(intent: Intent? = null) = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()

    /**
     * Fills URL, device id and token in that order and presses save. Outcomes are read afterwards
     * from visible texts and stored config.
     */
    private fun Activity.fill(url: String, id: String, token: String) {
        field("服务器地址").setText(url); field("设备编号").setText(id); field("设备令牌").setText(token)
        viewWithText("保存").performClick()
    }

    @Test fun savesConnectionKeepsTokenAndMainScreenShowsIt() {
        val base = server.url("/").toString()
        // Kept to prove that saving replaces the outbox with a new instance.
        val outbox = app().outbox
        val screen = open().get()
        screen.fill(base, "7", "t1")
        assertEquals(ServerConfig(base, 7, "t1"), app().configStore.load())
        assertNotSame(outbox, app().outbox) // resetAccount ran
        assertTrue(Status.configured)
        assertEquals(CollectorService::class.java.name, shadowOf(app()).nextStartedService.component?.className)
        // The save confirmation appears on the settings screen itself, and CollectorService is
        // started for the new connection.
        assertTrue(screen.visibleTexts().contains("已保存，正在重新连接"))
        // Once a token is stored, the token hint says a blank entry keeps it. The second fill
        // relies on this: blank token with id 8 keeps t1.
        assertEquals("留空则保留已保存的令牌", screen.field("设备令牌").hint)

        screen.fill(base, "8", "")
        assertEquals(ServerConfig(base, 8, "t1"), app().configStore.load())
        // Today's update check counts as done, so the main screen asks no host.
        app().getSharedPreferences("phone-app-updates", Context.MODE_PRIVATE).edit().putString("checked_day", LocalDate.now().toString()).commit()
        // A saved config with no live connection shows the not-connected line on the main screen.
        assertTrue(Robolectric.buildActivity(MainActivity::class.java).setup().get().visibleTexts().contains("未连接服务器"))
    }

    @Test fun invalidInputShowsItsErrorAndSavesNothing() {
        val screen = open().get()
        // Before any token is saved, the hint asks for one.
        assertEquals("请输入设备令牌", screen.field("设备令牌").hint)
        val url = server.url("/").toString()
        // An empty URL and one without a scheme give the same URL error. Id 0 and a non-number
        // give the id error. A whitespace-only token counts as missing.
        for ((input, error) in listOf(
            listOf("", "7", "t") to "服务器地址无效，请以 https:// 或 http:// 开头",
            listOf("example.com/x", "7", "t") to "服务器地址无效，请以 https:// 或 http:// 开头",
            listOf(url, "0", "t") to "设备编号应为正整数",
            listOf(url, "abc", "t") to "设备编号应为正整数",
            listOf(url, "7", " ") to "请填写设备令牌",
        )) {
            screen.fill(input[0], input[1], input[2])
            assertTrue(error, screen.visibleTexts().contains(error))
        }
        // No case stored a config or started the collector.
        assertNull(app().configStore.load())
        assertNull(shadowOf(app()).nextStartedService)
    }

    @Test fun verboseSwitch() {
        // Each click flips the stored verbose flag: first on, then off.
        val verbose = open().get().viewWithText("详细日志")
        verbose.performClick()
        assertTrue(app().configStore.verbose)
        verbose.performClick()
        assertFalse(app().configStore.verbose)
    }

    @Test fun attentionStatusFollowsChannelAndTestPosts() {
        val controller = open()
        val screen = controller.get()
        assertTrue(screen.visibleTexts().contains("当前状态：已关闭")) // no channel yet
        screen.viewWithText("发送测试提醒").performClick()
        assertTrue(screen.visibleTexts().contains("测试提醒已发送"))
        // Exactly one notification was posted, carrying the test title.
        val posted = shadowOf(nm).allNotifications.single()
        assertEquals("助手提醒测试", posted.extras.getString(Notification.EXTRA_TITLE))
        // Cycles pause and resume so the status row is computed again before it is read.
        fun status(): List<String> { controller.pause().resume(); return screen.visibleTexts() }
        assertTrue(status().contains("当前状态：按系统设置提醒"))
        // A low-importance channel under id agent_attention_v1 makes the row read silent.
        nm.createNotificationChannel(NotificationChannel("agent_attention_v1", "x", NotificationManager.IMPORTANCE_LOW))
        assertTrue(status().contains("当前状态：静默提醒"))
        shadowOf(nm).setNotificationsEnabled(false)
        assertTrue(status().contains("当前状态：已关闭"))
        // With notifications disabled, the test button reports them off and posts nothing; the
        // count stays at 1.
        screen.viewWithText("发送测试提醒").performClick()
        assertTrue(screen.visibleTexts().contains("已关闭"))
        assertEquals(1, shadowOf(nm).allNotifications.size)
    }

    @Test fun stateIslandSwitchAndStatus() {
        val screen = open().get()
        // Unchecked at first; under Robolectric, the row notes that pinned display is unsupported,
        // so the island falls back to an ordinary ongoing notification.
        val toggle = screen.viewWithText("显示状态岛") as CompoundButton
        assertFalse(toggle.isChecked)
        assertTrue(screen.visibleTexts().contains("系统不支持置顶显示，将作为普通常驻通知"))
        toggle.performClick()
        assertTrue(app().stateIsland.enabled)
        shadowOf(nm).setNotificationsEnabled(false)
        // The second click turns the island off, and because notifications are now disabled, a
        // notice says it cannot show.
        toggle.performClick()
        assertFalse(app().stateIsland.enabled)
        assertTrue(screen.visibleTexts().contains("通知已关闭，状态岛无法显示"))
    }

    @Test fun chartHapticsSavedAndShownAgain() {
        val screen = open().get()
        // Clicks flip vibration off from its default, pick strong and pick 120 ms, giving
        // Data(false, "strong", 120).
        listOf("滑动图表时振动", "强", "高（120 毫秒）").forEach { screen.viewWithText(it).performClick() }
        assertEquals(ChartHapticsSettings.Data(false, "strong", 120), ChartHapticsSettings(app()).load())
        // A fresh activity shows the saved choices: vibration off, standard off, strong and 120 ms
        // on.
        val again = open().get()
        assertEquals(listOf(false, false, true, true),
            listOf("滑动图表时振动", "标准", "强", "高（120 毫秒）").map { (again.viewWithText(it) as CompoundButton).isChecked })
    }

    @Test fun rowsOpenCalendarAndUpdateScreens() {
        val screen = open().get()
        screen.viewWithText("日历与邮件").performClick()
        assertEquals(CalendarConnectionActivity::class.java.name, shadowOf(app()).nextStartedActivity.component?.className)
        screen.viewWithText("版本与更新").performClick()
        assertEquals(AppUpdateActivity::class.java.name, shadowOf(app()).nextStartedActivity.component?.className)
    }

    @Test fun modelConnectionFormShowsAndSavesTheConnection() {
        // Token t9 must reach the server as "Bearer t9".
        app().useServer(server, token = "t9")
        open().get().viewWithText("模型连接").performClick()
        // The form opens only after the GET answers off the main thread, so the test polls for the
        // dialog.
        val dialog = awaitValue("model connection form", timeoutMs = 5_000) { ShadowAlertDialog.getLatestAlertDialog() }
        val form = visibleViews(dialog.window!!.decorView)
        fun input(name: String) = form.first { it is EditText && it.contentDescription == name } as EditText
        assertEquals("https://api.example.com/v1", input("API 地址（Base URL）").text.toString())
        assertEquals("m1", input("默认模型").text.toString())
        // A null vision_model fills the optional field with an empty string.
        assertEquals("", input("图像模型 · 可选").text.toString())
        // Exactly one request, the GET, has been made so far.
        assertEquals("Bearer t9", seen.single().getHeader("Authorization"))

        // Only a public https address passes; the form stays open and sends nothing.
        input("API 地址（Base URL）").setText("http://api.example.com/v1")
        // The http URL sets an error on the field and leaves the dialog showing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertNotNull(input("API 地址（Base URL）").error)
        assertTrue(dialog.isShowing)

        input("API 地址（Base URL）").setText("https://api.example.com/v2")
        input("默认模型").setText("m2")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The toast shows the assistant_message from the PUT answer, and the dialog then closes.
        assertEquals("已连接", awaitValue("saved toast", timeoutMs = 5_000) { ShadowToast.getTextOfLatestToast() })
        assertFalse(dialog.isShowing)
        // The GET came first, so the last recorded request is the PUT.
        val put = seen.last()
        assertEquals("PUT", put.method)
        // A blank key keeps the saved one, so none is sent.
        assertEquals("""{"base_url":"https:\/\/api.example.com\/v2","default_model":"m2"}""", put.body.readUtf8())
    }

    @Test fun modelConnectionNeedsConfigAndReportsServerError() {
        val screen = open().get()
        screen.viewWithText("模型连接").performClick()
        // With no saved server, a toast asks for one and nothing is sent.
        assertEquals("请先保存服务器连接", ShadowToast.getTextOfLatestToast())
        app().useServer(server)
        modelConnectionCode = 401
        screen.viewWithText("模型连接").performClick()
        // The first toast is still the latest until another appears, so the poll waits for a
        // second toast; a 401 maps to the expired-login message and no dialog opens.
        assertEquals("登录已失效，请重新绑定设备",
            awaitValue("second toast", timeoutMs = 5_000) { ShadowToast.getTextOfLatestToast().takeIf { ShadowToast.shownToastCount() > 1 } })
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun openSectionNotificationsScrollsToAttention() {
        val plain = open().get()
        ShadowLooper.idleMainLooper()
        // Without the extra, the scroll view starts at the top.
        assertEquals(0, visibleViews(plain.window.decorView).first { it is ScrollView }.scrollY)
        val screen = open(Intent(app(), SettingsActivity::class.java).putExtra("open_section", "notifications")).get()
        ShadowLooper.idleMainLooper()
        // The heading's parent is the section. Its top being above 0 shows the scroll really
        // moved, and scrollY must equal that top.
        val section = screen.viewWithText("助手提醒").parent as View
        assertTrue(section.top > 0)
        assertEquals(section.top, visibleViews(screen.window.decorView).first { it is ScrollView }.scrollY)
    }

    /** The input that follows its label. */
    private fun Activity.field(label: String): EditText =
        viewWithText(label).let { val parent = it.parent as ViewGroup; parent.getChildAt(parent.indexOfChild(it) + 1) as EditText }
}
